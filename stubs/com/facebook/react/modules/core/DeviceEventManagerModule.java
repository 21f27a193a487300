// Stand-in for React Native's DeviceEventManagerModule: README.md, "Stand-ins".
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** The JavaScript module that receives native events. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
