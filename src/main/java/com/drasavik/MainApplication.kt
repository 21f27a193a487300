/*
 * Sets up the application process: the React host is built on first access from MyPackageList's
 * packages, and onCreate initialises the download engine before React Native loads.
 */
package com.drasavik

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(applicationContext, MyPackageList(this).packages)
  }

  override fun onCreate() {
    super.onCreate()
    // Start the download engine before React Native is loaded.
    YtDlpModule.initEngine(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
