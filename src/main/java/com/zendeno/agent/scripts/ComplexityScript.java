package com.zendeno.agent.scripts;

/**
 * Implemented by the class of a user's complexity script; the agent loads it by name.
 */
public interface ComplexityScript {
}
