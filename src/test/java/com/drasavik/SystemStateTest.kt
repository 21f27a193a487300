/*
 * Checks the battery optimisation and link handling calls by the state they report and the
 * settings intents they start. Robolectric's PowerManager shadow flips the exemption between
 * calls, and the activities are read back from the shadow application in the order they were
 * started.
 */
package com.drasavik

import android.os.PowerManager
import android.provider.Settings

import com.drasavik.start.JsSide
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Battery optimisation and link handling. */
@RunWith(RobolectricTestRunner::class)
class SystemStateTest {
  @Test
  fun batteryOptimisationIsAskedForOnlyWhileOn() {
    val js = JsSide()
    val app = shadowOf(js.activity.application)
    assertEquals(false, js.call("isIgnoringBatteryOptimizations").value)
    // While optimisation applies, the request resolves true and opens the system prompt for this
    // package.
    assertEquals(true, js.call("requestIgnoreBatteryOptimizations").value)
    app.nextStartedActivity.let {
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
      assertEquals("package:com.drasavik", it.dataString)
    }
    shadowOf(js.activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.drasavik", true)
    assertEquals(true, js.call("isIgnoringBatteryOptimizations").value)
    // Once the app is exempt the request still resolves true, but it starts nothing.
    assertEquals(true, js.call("requestIgnoreBatteryOptimizations").value)
    assertNull(app.nextStartedActivity)
  }

  @Test
  fun linkHandlingStateAndSettings() {
    val js = JsSide()
    val state = (js.call("getLinkHandlingState").value as WritableMap).toHashMap()
    // Robolectric publishes no domain verification service: the app has no user state, so it is unsupported.
    assertEquals(mapOf("packageName" to "com.drasavik", "supported" to false, "linkHandlingAllowed" to false), state - "hosts")
    // An empty host list prints as [].
    assertEquals("[]", state["hosts"].toString())
    // The settings screen opens even though link handling is reported as unsupported.
    assertEquals(true, js.call("openLinkHandlingSettings").value)
    shadowOf(js.activity.application).nextStartedActivity.let {
      assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, it.action)
      assertEquals("package:com.drasavik", it.dataString)
    }
  }
}
