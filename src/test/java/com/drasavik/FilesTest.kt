/*
 * Checks the module's file actions by the intents they start. Open and share go through the app's
 * FileProvider URI with a read grant, play goes to PlayerActivity, and openUrl picks a browser.
 * Each test gets a fresh temp clip, and the expected URI is the provider authority, then root,
 * then the file's absolute path.
 */
package com.drasavik

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable

import com.drasavik.start.JsSide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

/** Downloaded files and links. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
  private val file = File.createTempFile("clip", ".mp4").apply { writeText("video") }
  private val uri = "content://com.drasavik.fileprovider/root${file.path}"

  /**
   * Pops the next activity start recorded by the shadow application, or null when none is left, so
   * each call checks exactly one start.
   */
  private fun JsSide.started() = shadowOf(activity.application).nextStartedActivity

  @Test
  fun openPlayShareAndDeleteAFile() {
    val js = JsSide()
    assertEquals(true, js.call("openFile", file.path).value)
    js.started().let {
      assertEquals(Intent.ACTION_VIEW, it.action)
      assertEquals(uri, it.data.toString())
      // Masks the flags so that only the read grant is compared, whatever other flags are set.
      assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    assertEquals(uri, js.call("playFile", file.path).value)
    js.started().let {
      assertEquals(PlayerActivity::class.java.name, it.component!!.className)
      assertEquals(uri, it.getStringExtra("localUri"))
      assertEquals(file.path, it.getStringExtra("localPath"))
    }
    assertEquals(true, js.call("shareFile", file.path).value)
    // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does.
    val send = js.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals(uri, send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
    // The hidden media store projection makes the media store's query fail first, so the file stays.
    val deleted = js.call("deleteFile", file.path)
    assertEquals("DELETE_FAILED", deleted.code)
    assertTrue(deleted.message!!, deleted.message!!.startsWith("SQLiteException"))
    assertTrue(file.exists())
  }

  @Test
  fun aMissingFileIsNotFound() {
    val js = JsSide()
    file.delete()
    // All three check that the file exists first: each rejects with NOT_FOUND and the path, and
    // none starts an activity.
    for (method in listOf("openFile", "playFile", "shareFile")) {
      assertEquals(method, "NOT_FOUND" to "Dosya bulunamadı: ${file.path}", js.call(method, file.path).let { it.code to it.message })
    }
    assertNull(js.started())
  }

  @Test
  fun openUrlPrefersAKnownBrowserAndNeverThisApp() {
    val js = JsSide()
    val link = "https://youtu.be/abc"
    // With no browser installed the answer is chooser, and MainActivity is excluded so the link
    // cannot come back to this app.
    assertEquals("chooser", js.call("openUrl", link).value)
    val excluded = js.started().getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.toList<Parcelable>()
    assertEquals(listOf(ComponentName(js.activity, MainActivity::class.java)), excluded)

    val pm = shadowOf(js.activity.packageManager)
    // Two browsers that view https links are registered, the unknown one first; the answer below
    // shows Firefox is still preferred.
    for (browser in listOf("com.example.browser", "org.mozilla.firefox")) {
      val component = ComponentName(browser, "$browser.Browser")
      pm.addActivityIfNotPresent(component)
      pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
      })
    }
    assertEquals("org.mozilla.firefox", js.call("openUrl", link).value)
    js.started().let {
      // The view intent is aimed at the chosen package, so it opens there directly.
      assertEquals("org.mozilla.firefox", it.`package`)
      assertEquals(link, it.data.toString())
    }
  }
}
