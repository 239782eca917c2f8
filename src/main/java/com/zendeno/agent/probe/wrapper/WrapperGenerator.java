package com.zendeno.agent.probe.wrapper;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes factories of wrappers that forward the calls of an interface to a delegate and hold the
 * payload info of the probe; the wrappers are java.lang.reflect.Proxy objects.
 */
public class WrapperGenerator {

  /**
   * Modifiers of the generated wrapper.
   */
  public enum Modifier {
    NONE,
    FINAL
  }

  /**
   * A factory of wrappers of the interface. The name, flags and modifiers are taken as the callers
   * pass them: a proxy has no generated class that they could shape.
   */
  public static WrapperFactory generate(
      Class<?> type,
      String wrapperName,
      boolean flag,
      Modifier classModifier,
      Modifier methodModifier,
      Modifier fieldModifier,
      boolean payloadFlag) {
    // type must be an interface. The proxy is defined in type's own loader, which must see it,
    // otherwise Proxy throws IllegalArgumentException.
    return (delegate, payloadInfo, extra, index) ->
        Proxy.newProxyInstance(
            type.getClassLoader(), new Class<?>[] {type}, new Wrapper(delegate, payloadInfo));
  }

  /**
   * Forwards every call to the delegate and holds the payload info.
   */
  public static class Wrapper implements InvocationHandler {
    public final Object delegate;
    public final BasePayloadInfo payloadInfo;

    Wrapper(Object delegate, BasePayloadInfo payloadInfo) {
      this.delegate = delegate;
      this.payloadInfo = payloadInfo;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        // equals, hashCode and toString reach the delegate too, so a wrapper's equality and hash
        // are the delegate's.
        return method.invoke(delegate, args);
      } catch (InvocationTargetException e) {
        // Rethrows the delegate's own exception. A checked exception the interface does not
        // declare surfaces as UndeclaredThrowableException.
        throw e.getCause();
      }
    }
  }
}
