// Stand-in for React Native's NativeModule (React Native does not run on the JVM): README.md, "Stand-ins".
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
