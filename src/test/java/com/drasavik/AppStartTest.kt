/*
 * Checks one cold start under Robolectric: the first content view of MainActivity reads
 * VideoDownloader, the engine answers, its yt-dlp version equals the one on this machine, and the
 * app version map is exact.
 */
package com.drasavik

import android.widget.TextView

import com.drasavik.start.JsSide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, and the app's and the engine's state. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startCreatesTheModuleAndTheEngineAnswers() {
    val js = JsSide()
    val component = js.activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("VideoDownloader", (component as TextView).text)
    assertTrue(js.awaitEngine())
    // Runs the yt-dlp found on this machine's PATH, so the test needs it installed and expects the
    // engine to report the same trimmed version.
    val debian = ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
    assertEquals(debian, js.call("getYtdlpVersion").value)
    val version = (js.call("getAppVersion").value as com.facebook.react.bridge.WritableMap).toHashMap()
    assertEquals(mapOf("versionName" to "1.0", "versionCode" to 1, "packageName" to "com.drasavik"), version)
  }
}
