/*
 * Opens PlayerActivity with different extras and checks what it does. A url plays one stream, a
 * urls list merges its first two entries, a title shows the strip, and only blank urls leave it
 * waiting on the loading overlay. An error extra finishes it with that toast. A local file that
 * cannot be played is handed to an external player through the FileProvider URI, or, if the file
 * is gone, finishes with a failure toast. Views are read by their position in the root layout.
 */
package com.drasavik

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.ui.PlayerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

/** The player screen. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
  private fun open(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

  /** The player view, the title strip and the loading overlay. */
  private fun PlayerActivity.views(): List<View> {
    // Assumes the root layout's children come in the order player view, title strip, overlay, as
    // the tests index them 0, 1 and 2.
    val root = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) }
  }

  private fun PlayerActivity.trackTypes(): List<Int> {
    val player = (views()[0] as PlayerView).player!!
    // Tracks are known only once the player is ready; idleUntil gives up without failing, so a
    // player that never gets ready shows up as a wrong track list in the caller's assertion.
    idleUntil { player.playbackState == androidx.media3.common.Player.STATE_READY }
    return player.currentTracks.groups.map { it.type }
  }

  @Test
  fun playsOneUrlOrMergesTheFirstTwoWithTheTitleStrip() {
    LocalServer().use { server ->
      server.video("video.mp4")
      server.ffmpeg("audio.m4a", "-f", "lavfi", "-i", "sine=duration=1")
      val single = open(Intent().putExtra("url", server.url("video.mp4")).putExtra("title", "Song"))
      assertEquals(listOf(C.TRACK_TYPE_VIDEO), single.trackTypes())
      assertEquals("🎵 Song", (single.views()[1] as TextView).text.toString())
      assertEquals(View.VISIBLE, single.views()[1].visibility)
      // The overlay hides only after loading ends, which is asynchronous, hence the wait.
      idleUntil { single.views()[2].visibility == View.GONE }
      assertEquals(View.GONE, single.views()[2].visibility)

      // Three urls, but only the first two are played: the video file and then the audio file give
      // one video and one audio group, and neither the third entry nor the audio url extra adds
      // another.
      val urls = arrayListOf(server.url("video.mp4"), server.url("audio.m4a"), server.url("video.mp4"))
      val merged = open(Intent().putExtra("url", server.url("audio.m4a")).putStringArrayListExtra("urls", urls))
      assertEquals(listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO), merged.trackTypes())
      // Without a title extra the strip stays hidden.
      assertEquals(View.GONE, merged.views()[1].visibility)
    }
  }

  @Test
  fun blankUrlsWaitOnTheOverlayAndAnErrorCloses() {
    // A urls list holding only a blank entry creates no player, keeps the overlay up and does not
    // finish, even though a url extra is present.
    val waiting = open(Intent().putExtra("url", "https://youtu.be/x").putStringArrayListExtra("urls", arrayListOf(" ")))
    assertNull((waiting.views()[0] as PlayerView).player)
    assertEquals(View.VISIBLE, waiting.views()[2].visibility)
    assertTrue(!waiting.isFinishing)

    // The error extra becomes the toast text and finishes the screen before anything plays.
    val failed = open(Intent().putExtra("error", "Akış adresi bulunamadı").putExtra("url", "https://youtu.be/x"))
    assertTrue(failed.isFinishing)
    assertEquals("Akış adresi bulunamadı", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun aLocalFileThatFailsGoesToAnExternalPlayer() {
    val bad = File.createTempFile("broken", ".mkv").apply { writeText("not a video") }
    // Playback gets the file URI; after it fails, the external intent instead carries the
    // FileProvider content URI built from localPath, with its MIME type taken from the .mkv
    // extension.
    val local = open(Intent().putExtra("localUri", "file://${bad.path}").putExtra("localPath", bad.path))
    idleUntil { local.isFinishing }
    assertTrue(local.isFinishing)
    assertEquals("Uygulama içinde oynatılamadı, harici oynatıcıda açıldı", ShadowToast.getTextOfLatestToast())
    val external = shadowOf(local.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, external.action)
    assertEquals("video/x-matroska", external.type)
    assertEquals("content://com.drasavik.fileprovider/root${bad.path}", external.data.toString())
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, external.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

    bad.delete()
    // Once the file is gone, no external player is tried: only a toast starting with the failure
    // prefix, and no started activity.
    val gone = open(Intent().putExtra("localUri", "file://${bad.path}").putExtra("localPath", bad.path))
    idleUntil { gone.isFinishing }
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oynatılamadı: "))
    assertNull(shadowOf(gone.application).nextStartedActivity)
  }
}
