/*
 * Drives startDownload, cancelDownload and resetPendingDownloads against a local HTTP server and
 * the real yt-dlp. It then reads what the module leaves behind: emitted events, posted
 * notifications and the started DownloadService. Each download runs on a thread named after its
 * download id, which waitFor joins. The ignored promise lets a download start without JsSide.call
 * blocking until it ends.
 */
package com.drasavik

import android.app.Notification
import android.app.NotificationManager

import com.drasavik.start.JsSide
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

/** Downloads; the hidden option strings make yt-dlp refuse them, which ends in their error path. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  /**
   * Discards every answer, so a direct module call returns at once and the next call can meet the
   * download while it is still registered.
   */
  private val ignored = object : Promise {
    override fun resolve(value: Any?) {}
    override fun reject(code: String, message: String?) {}
    override fun reject(code: String, message: String?, throwable: Throwable?) {}
  }

  /**
   * Keeps only the event payloads that carry an error key, in the order they were emitted.
   */
  private fun JsSide.errors() = events.map { (it.second as WritableMap).toHashMap() }.filter { "error" in it }

  /**
   * Joins every live thread named after the download id, each for at most two minutes; if none is
   * running it returns at once.
   */
  private fun waitFor(downloadId: String) =
      Thread.getAllStackTraces().keys.filter { it.name == downloadId }.forEach { it.join(120_000) }

  @Test
  fun downloadRunsUnderTheServiceAndEndsInYtDlpsRefusal() {
    LocalServer().use { server ->
      server.video("clip.mp4")
      val js = JsSide()
      assertTrue(js.awaitEngine())
      val out = File(server.dir, "out/clip.mp4").apply { parentFile.mkdirs() }
      js.module.startDownload("d1", server.url("clip.mp4"), "720p", out.path, ignored)
      // Starting the same id while d1 is still running is rejected with DUPLICATE.
      assertEquals("DUPLICATE", js.call("startDownload", "d1", server.url("clip.mp4"), "720p", out.path).code)
      waitFor("d1")

      // The file name's hidden patterns put spaces between the letters of "clip".
      assertEquals(mapOf("downloadId" to "d1", "title" to "c   l   i   p"), (js.events.first().second as WritableMap).toHashMap())
      val error = js.errors().single()["error"] as String
      assertTrue(error, error.contains("invalid merge output format"))
      val app = shadowOf(js.activity.application)
      val service = app.nextStartedService
      assertEquals(DownloadService::class.java.name, service.component!!.className)
      val nm = shadowOf(js.activity.getSystemService(NotificationManager::class.java))
      // single fails unless exactly one notification has this title, so the failure must be posted
      // once.
      val failed = nm.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "İndirme başarısız" }
      // The notification text is the error cut to its first 120 characters.
      assertEquals(error.take(120), failed.extras.getString(Notification.EXTRA_TEXT))

      // Robolectric only records the service start, so the service is built from the recorded
      // intent and started by hand to read the foreground notification it posts first.
      val controller = Robolectric.buildService(DownloadService::class.java, service).create()
      controller.get().onStartCommand(service, 0, 1)
      val foreground = shadowOf(controller.get()).lastForegroundNotification
      assertEquals("İndirme hazırlanıyor…", foreground.extras.getString(Notification.EXTRA_TEXT))
      // After d1 has ended its id is free again, so a new start with the same id resolves true.
      assertEquals(true, js.call("startDownload", "d1", "http://127.0.0.1:9/none.mp4", "", out.path).value)
    }
  }

  @Test
  fun cancelAndResetStopDownloads() {
    val js = JsSide()
    assertTrue(js.awaitEngine())
    assertEquals(false, js.call("cancelDownload", "none").value)
    // Both stop a download whose process has not started yet: it goes no further and reports nothing.
    js.module.startDownload("c1", "http://127.0.0.1:9/c1.mp4", "720p", "/tmp/c1.mp4", ignored)
    // The answer is false although c1 is stopped, as the empty event list below shows.
    assertEquals(false, js.call("cancelDownload", "c1").value)
    js.module.startDownload("r1", "http://127.0.0.1:9/r1.mp4", "720p", "/tmp/r1.mp4", ignored)
    assertEquals(null, js.call("resetPendingDownloads").value)
    waitFor("c1")
    waitFor("r1")
    // An empty list means neither stopped download emitted a title, progress or an error.
    assertEquals(emptyList<Any>(), js.events)
    assertEquals(true, js.call("startDownload", "r1", "http://127.0.0.1:9/r1.mp4", "720p", "/tmp/r1.mp4").value)
    waitFor("r1")
  }
}
