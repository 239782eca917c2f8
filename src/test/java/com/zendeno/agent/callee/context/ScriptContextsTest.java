/*
 * Checks that each of the three script contexts creates one script for each name and call-site
 * index and then reuses it. Each context goes through the same check, given as a BiFunction.
 */
package com.zendeno.agent.callee.context;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.scripts.SplitScript;
import java.util.function.BiFunction;
import org.junit.jupiter.api.Test;

/**
 * A script per call site, through each context's INSTANCE.
 */
class ScriptContextsTest {

  /**
   * Public static nested classes with implicit no-argument constructors, so they can be created
   * from their binary names.
   */
  public static class Probe implements ProbeScript {
  }

  public static class Split implements SplitScript {
  }

  public static class Complexity implements ComplexityScript {
  }

  @Test
  void probeScriptPerCallSite() {
    check(ScriptLoaderContextImpl.INSTANCE::getProbeScript, Probe.class);
  }

  @Test
  void splitScriptPerCallSite() {
    check(SplitContextImpl.INSTANCE::getSplitScript, Split.class);
  }

  @Test
  void complexityScriptPerCallSite() {
    check(ComplexityContextImpl.INSTANCE::getScript, Complexity.class);
  }

  private static void check(BiFunction<String, Integer, Object> context, Class<?> scriptClass) {
    String name = scriptClass.getName();
    Object script = context.apply(name, 3);
    assertInstanceOf(scriptClass, script);
    // The same name object and index must give the cached instance back.
    assertSame(script, context.apply(name, 3));
    // An equal but distinct name string must give a new instance, so lookups match the name by
    // reference.
    assertNotSame(script, context.apply(new String(name), 3));
    // A higher index, such as 25, still has to work.
    assertInstanceOf(scriptClass, context.apply(name, 25));
    // An unknown class name gives null rather than an exception.
    assertNull(context.apply("no.such.Script", 4));
  }
}
