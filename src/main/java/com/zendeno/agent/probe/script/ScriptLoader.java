package com.zendeno.agent.probe.script;

import com.zendeno.agent.probe.ProbeHandler;

/**
 * Creates a user's script from the name of its class.
 */
public class ScriptLoader {

  /**
   * Loads the class through the loader and creates it with its no-argument constructor; on any
   * failure the error is reported and null comes back.
   */
  public static Object loadScript(String scriptName, ClassLoader loader) {
    try {
      // Passing true runs the class's static initializers here. The class needs an accessible
      // no-argument constructor.
      return Class.forName(scriptName, true, loader).getDeclaredConstructor().newInstance();
    } catch (Throwable t) {
      // Errors are reported rather than thrown, so a bad script name ends as null here.
      ProbeHandler.handleThrowable(t);
      return null;
    }
  }
}
