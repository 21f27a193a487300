// Stand-in for React Native's WritableMap, backed by a map: README.md, "Stand-ins".
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WritableMap {
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  public void putString(String key, String value) { values.put(key, value); }

  public void putInt(String key, int value) { values.put(key, value); }

  public void putDouble(String key, double value) { values.put(key, value); }

  public void putBoolean(String key, boolean value) { values.put(key, value); }

  public void putArray(String key, WritableArray value) { values.put(key, value); }

  /**
   * Nested arrays stay WritableArray objects, unlike React Native, whose toHashMap turns them into
   * ArrayLists.
   */
  public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

  @Override
  public String toString() { return values.toString(); }
}
