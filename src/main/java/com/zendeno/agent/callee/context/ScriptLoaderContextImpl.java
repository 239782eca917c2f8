/*
 * Returns the ProbeScript for a name from a slot cache addressed by the caller's index, and loads
 * it through ScriptLoader the first time or when the slot holds another name. The loader is this
 * class's own, except on the bootstrap loader or under agent-loader redirection, where the system
 * loader is used.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.loader.AgentLoaderAccess;
import com.zendeno.agent.probe.script.ScriptLoader;
import com.zendeno.agent.probe.script.ScriptLoaderContext;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.util.LoaderSettings;

public class ScriptLoaderContextImpl implements ScriptLoaderContext {

  public static final ScriptLoaderContextImpl INSTANCE = new ScriptLoaderContextImpl();

  public static class Entry {
    public final String key;
    public final ProbeScript script;

    public Entry(String key, ProbeScript script) {
      this.key = key;
      this.script = script;
    }
  }

  private static Entry[] entryCache = new Entry[20];

  @Override
  public ProbeScript getProbeScript(String scriptName, int index) {
    Entry[] currentEntryCache = entryCache;
    Entry entry;

    // With the initial 20 slots, index 25 allocates a fresh array of 35, and the earlier entries
    // are not carried over.
    if (currentEntryCache == null || currentEntryCache.length <= index) {
      entryCache = currentEntryCache = new Entry[index + 10];
      entry = null;
    } else {
      entry = currentEntryCache[index];
    }

    if (entry != null) {
      // This is a reference comparison, so an equal but distinct String counts as a miss and
      // replaces the slot.
      if (entry.key != scriptName) {
        entry = null;
      }
    }

    if (entry == null) {
      ClassLoader cl = ScriptLoaderContextImpl.class.getClassLoader();
      if (cl == null || LoaderSettings.redirectToSystemLoader() && cl == AgentLoaderAccess.getAgentLoader()) {
        cl = ClassLoader.getSystemClassLoader();
      }
      ProbeScript script = (ProbeScript) ScriptLoader.loadScript(scriptName, cl);
      currentEntryCache[index] = entry = new Entry(scriptName, script);
    }

    return entry.script;
  }
}
