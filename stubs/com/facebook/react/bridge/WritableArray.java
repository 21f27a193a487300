// Stand-in for React Native's WritableArray, backed by a list: README.md, "Stand-ins".
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray {
  private final ArrayList<Object> values = new ArrayList<>();

  public void pushMap(WritableMap map) { values.add(map); }

  public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }

  @Override
  public String toString() { return values.toString(); }
}
