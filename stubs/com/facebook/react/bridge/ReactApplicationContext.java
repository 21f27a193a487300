// Stand-in for React Native's ReactApplicationContext (React Native does not run on the JVM): README.md, "Stand-ins".
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  /**
   * React Native's context has no such method; there the modules come from the packages when the
   * instance is built.
   */
  public void addNativeModule(NativeModule module) {
    nativeModules.add(module);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : nativeModules) {
      if (type.isInstance(module)) return type.cast(module);
    }
    return null;
  }

  /** The JavaScript side's part: registers what stands for one of its modules. */
  public <T> void registerJSModule(Class<T> type, T module) {
    jsModules.put(type, module);
  }

  /** Throws while JavaScript has registered no such module, as React Native does before JS is ready. */
  public <T> T getJSModule(Class<T> type) {
    Object module = jsModules.get(type);
    if (module == null) {
      throw new IllegalStateException("JavaScript module not ready: " + type.getSimpleName());
    }
    return type.cast(module);
  }
}
