/*
 * Checks playUrl and its neighbours. playUrl starts PlayerActivity at once, before any stream url
 * is known, then rejects with PLAY_FAILED when yt-dlp refuses and finishes the player that is
 * open. prefetchStream resolves without waiting for its fetch, and closePlayer finishes an open
 * player.
 */
package com.drasavik

import android.content.Intent

import com.drasavik.start.JsSide

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playing a link; the hidden option strings make yt-dlp refuse the request. */
@RunWith(RobolectricTestRunner::class)
class PlayUrlTest {
  private fun openPlayer() = Robolectric.buildActivity(PlayerActivity::class.java, Intent()).setup().get()

  @Test
  fun playUrlOpensThePlayerThenClosesItWithYtDlpsRefusal() {
    LocalServer().use { server ->
      server.video("clip.mp4")
      val js = JsSide()
      assertTrue(js.awaitEngine())
      // The player opened before the call is the one the failure has to finish.
      val open = openPlayer()
      val answer = js.call("playUrl", server.url("clip.mp4"))
      assertEquals("PLAY_FAILED", answer.code)
      assertTrue(answer.message!!, answer.message!!.contains("'' is not a valid URL"))
      val started = shadowOf(js.activity.application).nextStartedActivity
      assertEquals(PlayerActivity::class.java.name, started.component!!.className)
      // No url extra yet: the player starts before the stream is resolved.
      assertNull(started.getStringExtra("url"))
      assertTrue(open.isFinishing)
    }
  }

  @Test
  fun prefetchAnswersAtOnceAndClosePlayerClosesTheOpenPlayer() {
    val js = JsSide()
    // Nothing listens at this address, so the immediate true shows the answer does not wait for
    // the fetch.
    assertEquals(true, js.call("prefetchStream", "http://127.0.0.1:9/none.mp4").value)
    val open = openPlayer()
    assertEquals(true, js.call("closePlayer").value)
    assertTrue(open.isFinishing)
  }
}
