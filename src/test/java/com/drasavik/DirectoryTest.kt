/*
 * Traces how the module picks the download folder. A chosen folder wins while it is still a
 * writable folder; failing that, a downloads subfolder of the saved folder is used; failing that,
 * a downloads folder inside the app's external files. Each test instance gets its own temp root.
 */
package com.drasavik

import com.drasavik.start.JsSide

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.nio.file.Files

/** The download folder. */
@RunWith(RobolectricTestRunner::class)
class DirectoryTest {
  private val root = Files.createTempDirectory("folders").toFile()

  @Test
  fun theChosenFolderElseTheSavedFoldersDownloadsElseTheAppsOwn() {
    val js = JsSide()
    assertEquals("/storage/emulated/0/Download", js.call("getSavedDirectory").value)
    val chosen = File(root, "chosen")
    // The padding around the path shows that the chosen folder is trimmed before it is stored and
    // returned.
    assertEquals(chosen.path, js.call("setDownloadDir", " ${chosen.path} ").value)
    assertEquals(chosen.path, js.call("getEffectiveDirectory").value)

    // Replacing the chosen folder with a plain file makes it unusable, so the effective folder
    // falls back to the saved one.
    chosen.deleteRecursively()
    chosen.writeText("now a file, so no longer a writable folder")
    assertEquals(true, js.call("setSavedDirectory", "$root/saved").value)
    assertEquals("$root/saved", js.call("getSavedDirectory").value)
    assertEquals("$root/saved/downloads", js.call("getEffectiveDirectory").value)

    // Saving a path that is now a file leaves both the chosen and the saved folder unusable, so
    // selection ends at the app's own external downloads folder.
    assertEquals(true, js.call("setSavedDirectory", chosen.path).value)
    val own = File(js.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "downloads")
    assertEquals(own.path, js.call("selectDownloadDirectory").value)
  }

  @Test
  fun aBlankOrUnmakeableFolderIsRefused() {
    val js = JsSide()
    assertEquals("DIR", js.call("setDownloadDir", "   ").code)
    val file = File(root, "file").apply { writeText("x") }
    // A path under a regular file cannot be created, so it is rejected with code DIR and the full
    // path in the message.
    assertEquals("DIR" to "Klasör oluşturulamadı: $file/sub", js.call("setDownloadDir", "$file/sub").let { it.code to it.message })
  }
}
