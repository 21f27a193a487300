/*
 * Gives React Native one YtDlpModule, built with the app's React context, as the only native
 * module of this package.
 */
package com.drasavik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers [YtDlpModule] with React Native. */
class YtDlpPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(YtDlpModule(reactContext))
}
