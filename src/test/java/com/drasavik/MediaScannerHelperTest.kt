/*
 * Passes five paths to MediaScannerHelper.scanFile and checks, through Robolectric's record of
 * scan requests, which were sent and with which MIME types.
 */
package com.drasavik


import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Media files go to the media scanner by their extension. */
@RunWith(RobolectricTestRunner::class)
class MediaScannerHelperTest {
  @Test
  fun scansMediaFilesByTheirExtension() {
    val context = RuntimeEnvironment.getApplication()
    // The upper-case MP4 is still scanned, so the extension match ignores case; the txt file is
    // skipped, and mkv maps to video/x-matroska.
    for (path in listOf("/d/clip.MP4", "/d/song.m4a", "/d/photo.jpeg", "/d/notes.txt", "/d/movie.mkv")) {
      MediaScannerHelper.scanFile(context, path)
    }
    assertEquals(setOf("/d/clip.MP4", "/d/song.m4a", "/d/photo.jpeg", "/d/movie.mkv"), ShadowMediaScannerConnection.getSavedPaths())
    assertEquals(setOf("video/mp4", "audio/mp4", "image/jpeg", "video/x-matroska"), ShadowMediaScannerConnection.getSavedMimeTypes())
  }
}
