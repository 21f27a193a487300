package com.drasavik

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "VideoDownloader"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled
      )

  // Uygulamayı başlatan paylaşım intent'i burada ShareIntentHandler'a iletiliyor.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Calls the handler on every creation, including a plain launcher start that carries no shared
    // data.
    Log.i("YtDlpShare", "onCreate: action=${intent?.action} data=${intent?.data}")
    ShareIntentHandler.handleIntent(intent)
  }

  // Uygulama zaten açıkken gelen paylaşım intent'leri onCreate yerine buraya iletilir.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent() calls return this share rather than the
    // launch intent.
    setIntent(intent)
    Log.i("YtDlpShare", "onNewIntent: action=${intent.action} data=${intent.data}")
    ShareIntentHandler.handleIntent(intent)
  }
}
