/*
 * Shared test helpers. idleUntil polls a condition while advancing the main looper's clock.
 * LocalServer serves files from its own temp folder over HTTP, and ffmpeg and video make media
 * files in that folder. Tests open a LocalServer in use so that it stops at the end.
 */
package com.drasavik

import android.os.Looper

import com.sun.net.httpserver.HttpServer

import org.robolectric.Shadows.shadowOf

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration

/** Lets the app's own threads work while the main looper's clock moves on, until [done]. */
fun idleUntil(done: () -> Boolean) {
  // At most 300 rounds of 50 ms of looper time plus a 20 ms real sleep: 15 seconds of looper time
  // and at least six of wall time. It returns without failing if done never holds, leaving the
  // check to the caller.
  repeat(300) {
    if (done()) return
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(20)
  }
}

/** Serves the files that a test makes, from a folder of its own, on 127.0.0.1 only. */
class LocalServer : AutoCloseable {
  val dir: File = Files.createTempDirectory("served").toFile()
  /**
   * Port 0 lets the system pick a free port, which url reads back from the server's address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val file = File(dir, exchange.requestURI.path.removePrefix("/"))
      if (file.isFile) {
        // The length is the exact body size; a missing path gets 404 with -1, which sends no body.
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
      } else {
        exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

  /** Makes [name] in the served folder with Debian's ffmpeg, from lavfi sources. */
  fun ffmpeg(name: String, vararg args: String): File {
    val out = File(dir, name)
    // The output path goes last, after the caller's input and encoding options, and -y overwrites
    // an existing file.
    val process = ProcessBuilder(listOf("ffmpeg", "-loglevel", "error", "-y") + args + out.path)
        .redirectErrorStream(true).start()
    // Draining the merged output before waitFor keeps ffmpeg from blocking on a full pipe.
    process.inputStream.readBytes()
    check(process.waitFor() == 0) { "ffmpeg failed for $name" }
    return out
  }

  /** A one-second video, with no sound. */
  fun video(name: String) = ffmpeg(name, "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10", "-pix_fmt", "yuv420p")

  override fun close() = server.stop(0)
}
