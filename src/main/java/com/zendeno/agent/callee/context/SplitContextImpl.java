/*
 * Returns the SplitScript for a name from a slot cache addressed by the caller's index, and loads
 * it through ScriptLoader when the slot is empty, out of range or holds a different name. The new
 * entry then overwrites that slot.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.SplitHandler;
import com.zendeno.agent.probe.loader.AgentLoaderAccess;
import com.zendeno.agent.probe.script.ScriptLoader;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.agent.util.LoaderSettings;

public class SplitContextImpl implements SplitHandler.SplitContext {

  public static final SplitContextImpl INSTANCE = new SplitContextImpl();

  public static class Entry {
    public final String key;
    public final SplitScript script;

    public Entry(String key, SplitScript script) {
      this.key = key;
      this.script = script;
    }
  }

  private static Entry[] entryCache = new Entry[20];

  @Override
  public SplitScript getSplitScript(String scriptName, int index) {
    Entry[] currentEntryCache = entryCache;
    Entry entry;

    // An index at or past the end gives a new array of index + 10 slots, and all previously cached
    // entries are discarded.
    if (currentEntryCache == null || currentEntryCache.length <= index) {
      entryCache = currentEntryCache = new Entry[index + 10];
      entry = null;
    } else {
      entry = currentEntryCache[index];
    }

    if (entry != null) {
      // The names are compared by identity, so only the same String instance that filled the slot
      // reuses its script.
      if (entry.key != scriptName) {
        entry = null;
      }
    }

    if (entry == null) {
      ClassLoader cl = SplitContextImpl.class.getClassLoader();
      // The bootstrap loader (null) and, under redirection, the agent loader are both replaced by
      // the system class loader.
      if (cl == null || LoaderSettings.redirectToSystemLoader() && cl == AgentLoaderAccess.getAgentLoader()) {
        cl = ClassLoader.getSystemClassLoader();
      }
      SplitScript script = (SplitScript) ScriptLoader.loadScript(scriptName, cl);
      currentEntryCache[index] = entry = new Entry(scriptName, script);
    }

    return entry.script;
  }
}
