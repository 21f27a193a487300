// Stand-in for React Native's Arguments, whose native maps do not run on the JVM: README.md, "Stand-ins".
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }
}
