/*
 * Follows a link from a launch or new intent into the module. A share at launch waits until
 * getPendingSharedLink hands it out, which happens once. A link that arrives while the app is open
 * is emitted as an event and stays pending until ackSharedLink. The table test calls
 * ShareIntentHandler.clearPending before each case so that no earlier link leaks into it.
 */
package com.drasavik

import android.content.Intent
import android.net.Uri

import com.drasavik.start.JsSide
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Links shared with the app or opened with it. */
@RunWith(RobolectricTestRunner::class)
class SharedLinkTest {
  private fun share(text: String, type: String = "text/plain") =
      Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

  private fun JsSide.pending(): Map<String, Any?>? =
      (call("getPendingSharedLink").value as WritableMap?)?.toHashMap()

  @Test
  fun shareAtLaunchIsPendingOnce() {
    val js = JsSide(share("watch this https://youtu.be/abc123, now"))
    // The link ends where the URL ends, so the trailing comma and the words after it are dropped;
    // action tells a send from a view.
    assertEquals(mapOf("url" to "https://youtu.be/abc123", "action" to "send"), js.pending())
    assertNull(js.pending())
  }

  @Test
  fun linkOpenedWhileTheAppIsOpenIsEmittedAndAckClearsIt() {
    val js = JsSide()
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/reel/xyz/?igsh=abc"))
    js.controller.newIntent(link)
    // The igsh query is dropped from the Instagram link.
    val expected = mapOf("url" to "https://www.instagram.com/reel/xyz/", "action" to "view")
    assertEquals("yt-dlp-shared-link", js.events.single().first)
    assertEquals(expected, (js.events.single().second as WritableMap).toHashMap())
    assertEquals(true, js.call("ackSharedLink").value)
    assertNull(js.pending())
  }

  @Test
  fun whichSharedTextsGiveWhichLink() {
    val js = JsSide()
    // From these cases: the query is cut for Spotify but kept for YouTube, a trailing period and
    // parenthesis are trimmed, only the first supported link counts, unknown hosts give nothing,
    // only text shares are read, and only SEND and VIEW actions are handled.
    val cases = listOf(
        share("song: https://open.spotify.com/track/42?si=xyz.") to "https://open.spotify.com/track/42",
        share("(see https://x.com/a/status/1)") to "https://x.com/a/status/1",
        share("two https://fb.watch/v1 and https://youtu.be/second") to "https://fb.watch/v1",
        share("unsupported https://example.com/video") to null,
        share("no link at all") to null,
        share("https://youtu.be/image", type = "image/png") to null,
        Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v=q&t=3")) to "https://m.youtube.com/watch?v=q&t=3",
        Intent(Intent.ACTION_EDIT, Uri.parse("https://youtu.be/edit")) to null)
    for ((intent, url) in cases) {
      ShareIntentHandler.clearPending()
      js.controller.newIntent(intent)
      assertEquals(intent.toString(), url, js.pending()?.get("url"))
    }
  }
}
