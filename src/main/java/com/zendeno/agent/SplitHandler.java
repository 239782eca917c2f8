package com.zendeno.agent;

import com.zendeno.agent.scripts.SplitScript;

/**
 * Holds the context through which split scripts are found.
 */
public class SplitHandler {

  /**
   * Hands the split script of a call site to the agent's instrumented code.
   */
  public interface SplitContext {
    /**
     * One script per call site: the same name object and index give the same script.
     */
    SplitScript getSplitScript(String scriptName, int index);
  }
}
