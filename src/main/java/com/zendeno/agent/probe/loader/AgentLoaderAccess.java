package com.zendeno.agent.probe.loader;

/**
 * Gives access to the class loader of the agent's own classes.
 */
public class AgentLoaderAccess {

  public static ClassLoader getAgentLoader() {
    // This is null when the agent's classes were loaded by the bootstrap loader.
    return AgentLoaderAccess.class.getClassLoader();
  }
}
