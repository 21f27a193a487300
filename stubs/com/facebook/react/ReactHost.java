// Stand-in for React Native's ReactHost (React Native does not run on the JVM): README.md, "Stand-ins".
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Creates the React context and the native modules of its packages; runs no JavaScript. */
public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  /** Creates the context and the packages' native modules once. */
  public synchronized void start() {
    // Runs synchronously and returns nothing, unlike React Native, whose start hands back a task
    // that finishes later.
    if (currentReactContext != null) return;
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
    currentReactContext = reactContext;
  }

  public synchronized ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }
}
