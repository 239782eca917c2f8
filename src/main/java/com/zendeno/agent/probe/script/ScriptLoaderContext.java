package com.zendeno.agent.probe.script;

import com.zendeno.agent.scripts.ProbeScript;

/**
 * Hands the probe script of a call site to the agent's instrumented code.
 */
public interface ScriptLoaderContext {
  /**
   * The same name object and index give the same script. A name that cannot be loaded gives null.
   */
  ProbeScript getProbeScript(String scriptName, int index);
}
