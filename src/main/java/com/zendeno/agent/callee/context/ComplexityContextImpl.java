/*
 * Returns the ComplexityScript for a name from a slot cache addressed by the caller's index, and
 * loads it through ScriptLoader on a miss. Each slot remembers the name it was loaded under, so a
 * slot that is reused for another name is reloaded and overwritten.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.probe.loader.AgentLoaderAccess;
import com.zendeno.agent.probe.script.ScriptLoader;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.util.LoaderSettings;

public class ComplexityContextImpl implements ComplexityRecorder.ComplexityContext {

  public static final ComplexityContextImpl INSTANCE = new ComplexityContextImpl();

  public static class Entry {
    public final String key;
    public final ComplexityScript script;

    public Entry(String key, ComplexityScript script) {
      this.key = key;
      this.script = script;
    }
  }

  /**
   * When the array grows, it is replaced rather than copied, so every cached script is dropped and
   * loaded again on its next request.
   */
  private static Entry[] entryCache = new Entry[20];

  @Override
  public ComplexityScript getScript(String scriptName, int index) {
    Entry[] currentEntryCache = entryCache;
    Entry entry;

    if (currentEntryCache == null || currentEntryCache.length <= index) {
      entryCache = currentEntryCache = new Entry[index + 10];
      entry = null;
    } else {
      entry = currentEntryCache[index];
    }

    if (entry != null) {
      // The names are compared by reference, not with equals, so a hit needs the very same String
      // instance that was cached.
      if (entry.key != scriptName) {
        entry = null;
      }
    }

    if (entry == null) {
      ClassLoader cl = ComplexityContextImpl.class.getClassLoader();
      // The system loader is used when this class sits on the bootstrap loader, or when
      // redirection is on and it was loaded by the agent loader.
      if (cl == null || LoaderSettings.redirectToSystemLoader() && cl == AgentLoaderAccess.getAgentLoader()) {
        cl = ClassLoader.getSystemClassLoader();
      }
      ComplexityScript script = (ComplexityScript) ScriptLoader.loadScript(scriptName, cl);
      currentEntryCache[index] = entry = new Entry(scriptName, script);
    }

    return entry.script;
  }
}
