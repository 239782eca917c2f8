package com.zendeno.agent.util;

/**
 * Class loading settings of the agent, read from system properties.
 */
public class LoaderSettings {

  /**
   * True when the system property {@code zendeno.agent.redirectToSystemLoader} is {@code true}:
   * scripts are then resolved through the system class loader instead of the agent's.
   */
  public static boolean redirectToSystemLoader() {
    // Only the value "true", in any case, gives true. A missing property gives false.
    return Boolean.getBoolean("zendeno.agent.redirectToSystemLoader");
  }
}
