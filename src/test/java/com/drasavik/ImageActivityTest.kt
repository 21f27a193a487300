/*
 * Opens ImageActivity with a url extra and checks how it loads. The image goes in the first child
 * of the root layout, and the second child is hidden once loading ends. A tap, a missing url, an
 * undecodable body or a failed fetch each finish the activity. Loading does not finish within
 * setup, so idleUntil waits for the result.
 */
package com.drasavik

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

import java.io.File

/** The image viewer; real decoding needs Robolectric's native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageActivityTest {
  private fun open(url: String?) =
      Robolectric.buildActivity(ImageActivity::class.java, Intent().putExtra("url", url)).setup().get()

  private fun ImageActivity.child(i: Int): View =
      (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)

  @Test
  fun showsTheImageAndATapCloses() {
    LocalServer().use { server ->
      server.ffmpeg("photo.png", "-f", "lavfi", "-i", "color=c=red:s=16x16", "-frames:v", "1")
      val viewer = open(server.url("photo.png"))
      val image = viewer.child(0) as ImageView
      idleUntil { viewer.child(1).visibility == View.GONE }
      assertNotNull(image.drawable)
      assertEquals(View.GONE, viewer.child(1).visibility)
      image.performClick()
      assertTrue(viewer.isFinishing)
    }
  }

  @Test
  fun noUrlAnUnreadableImageOrAFailedFetchClose() {
    // Without a url the activity finishes during setup, with no waiting.
    assertTrue(open(null).isFinishing)
    LocalServer().use { server ->
      File(server.dir, "text.png").writeText("not an image")
      val undecodable = open(server.url("text.png"))
      idleUntil { undecodable.isFinishing }
      assertEquals("Resim çözülemedi", ShadowToast.getTextOfLatestToast())
      // The server answers 404 for a file it does not have, which makes the fetch fail.
      val missing = open(server.url("missing.png"))
      idleUntil { missing.isFinishing }
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Resim yüklenemedi: "))
    }
  }
}
