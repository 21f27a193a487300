/*
 * Feeds installApkFromUrl three bad downloads from a local server. A 1000-byte file is refused for
 * its size, a 600000-byte file of zeros for its signature, and a 404 fails as well. All reject
 * with code APK, and no installer activity is started.
 */
package com.drasavik

import com.drasavik.start.JsSide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

/** Self-update; an APK that is too small or not signed like this app is refused. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
  @Test
  fun aSmallOrUnsignedApkIsRefused() {
    LocalServer().use { server ->
      File(server.dir, "small.apk").writeBytes(ByteArray(1000))
      File(server.dir, "unsigned.apk").writeBytes(ByteArray(600_000))
      val js = JsSide()
      // The size message reports the exact byte count that was received.
      assertEquals("APK" to "APK indirilemedi (1000 bayt)", js.call("installApkFromUrl", server.url("small.apk")).let { it.code to it.message })
      assertEquals("APK" to "APK imzası bu uygulamayla eşleşmiyor", js.call("installApkFromUrl", server.url("unsigned.apk")).let { it.code to it.message })
      // The refused download is not left in the cache under apk/atlas-update.apk.
      assertFalse(File(js.activity.cacheDir, "apk/atlas-update.apk").exists())
      assertEquals("APK", js.call("installApkFromUrl", server.url("missing.apk")).code)
      assertNull(shadowOf(js.activity.application).nextStartedActivity)
    }
  }
}
