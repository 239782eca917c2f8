package com.zendeno.agent.probe.wrapper;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Creates wrappers of one interface, made by {@link WrapperGenerator}.
 */
public interface WrapperFactory {

  /**
   * A new object of the interface that forwards every call to the delegate and holds the payload
   * info.
   */
  Object create(Object delegate, BasePayloadInfo payloadInfo, Object extra, int index);
}
