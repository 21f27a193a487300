// Stand-in for React Native's ReactContextBaseJavaModule: README.md, "Stand-ins".
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * Ignores the context, which React Native's class keeps for getReactApplicationContext.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
