package com.zendeno.agent.complexity;

import com.zendeno.agent.scripts.ComplexityScript;

/**
 * Holds the context through which complexity scripts are found.
 */
public class ComplexityRecorder {

  /**
   * Hands the complexity script of a call site to the agent's instrumented code.
   */
  public interface ComplexityContext {
    /**
     * The same name object and index give the same script. A name that cannot be loaded gives
     * null.
     */
    ComplexityScript getScript(String scriptName, int index);
  }
}
