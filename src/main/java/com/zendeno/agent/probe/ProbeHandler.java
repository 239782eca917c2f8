package com.zendeno.agent.probe;

/**
 * Reports internal errors of the agent without disturbing the profiled application.
 */
public class ProbeHandler {

  /**
   * Prints the error with its stack trace on System.err; never throws.
   */
  public static void handleThrowable(Throwable t) {
    // Everything is swallowed, including a failure while printing and a null t.
    try {
      System.err.println("Internal error of the agent:");
      t.printStackTrace();
    } catch (Throwable ignore) {
      /* ignore */
    }
  }
}
