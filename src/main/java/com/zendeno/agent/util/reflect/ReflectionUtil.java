package com.zendeno.agent.util.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds fields and methods by name and makes them accessible; a member that is not found throws.
 */
public class ReflectionUtil {

  public static final Object[] NO_ARGS = new Object[0];

  /**
   * Holds a member that was found.
   */
  public static class Found<T extends AccessibleObject> {
    public final T value;

    Found(T value) {
      // Every Found is accessible from creation. This can throw InaccessibleObjectException for
      // members of modules that are not opened.
      value.setAccessible(true);
      this.value = value;
    }
  }

  /**
   * Searches the class, then its superclasses.
   */
  public static Found<Field> findField(Class<?> type, String name) throws NoSuchFieldException {
    // The first class declaring the name wins, so a subclass field hides a superclass field of the
    // same name.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        return new Found<>(c.getDeclaredField(name));
      } catch (NoSuchFieldException e) {
        /* ignore */
      }
    }
    // The message names the starting type, not the class where the search ended.
    throw new NoSuchFieldException(type.getName() + "." + name);
  }

  /**
   * Searches the class, then its superclasses.
   */
  public static Found<Method> findMethod(Class<?> type, String name, Class<?>... parameterTypes)
      throws NoSuchMethodException {
    return found(lookUpMethod(type, name, parameterTypes, false), type, name);
  }

  /**
   * Searches the type, its superclasses and every interface that they extend or implement, for a
   * method without parameters.
   */
  public static Found<Method> findInheritedMethod(Class<?> type, String name)
      throws NoSuchMethodException {
    return found(lookUpMethod(type, name, new Class<?>[0], true), type, name);
  }

  private static Found<Method> found(Method method, Class<?> type, String name)
      throws NoSuchMethodException {
    if (method == null) {
      throw new NoSuchMethodException(type.getName() + "." + name);
    }
    return new Found<>(method);
  }

  private static Method lookUpMethod(
      Class<?> type, String name, Class<?>[] parameterTypes, boolean interfaces) {
    // Each class is tried, then its interfaces depth first, before its superclass. An interface
    // method can therefore be found before a superclass method.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        // The parameter types must match exactly; subtypes do not match.
        return c.getDeclaredMethod(name, parameterTypes);
      } catch (NoSuchMethodException e) {
        /* ignore */
      }
      if (interfaces) {
        // An interface's getSuperclass is null, so the recursive call walks only superinterfaces.
        for (Class<?> i : c.getInterfaces()) {
          Method method = lookUpMethod(i, name, parameterTypes, true);
          if (method != null) {
            return method;
          }
        }
      }
    }
    // This gives null rather than throwing, so found() can name the starting type.
    return null;
  }
}
