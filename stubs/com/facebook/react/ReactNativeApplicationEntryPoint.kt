// Stand-in for React Native's ReactNativeApplicationEntryPoint: README.md, "Stand-ins".
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /** React Native loads its Android native libraries here; the stand-in has none to load. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
