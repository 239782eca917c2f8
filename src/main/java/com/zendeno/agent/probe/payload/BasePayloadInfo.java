package com.zendeno.agent.probe.payload;

/**
 * The payload information that a probe attaches to what it records.
 */
public class BasePayloadInfo {
}
