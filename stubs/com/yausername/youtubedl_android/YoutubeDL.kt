// Stand-in for youtubedl-android's YoutubeDL, whose Python for Android can't run here: it hands on to
// Debian's yt-dlp. README.md, "Stand-ins".
package com.yausername.youtubedl_android

import android.content.Context

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class YoutubeDLException(message: String) : Exception(message)

class YoutubeDLResponse(val exitCode: Int, val out: String, val err: String)

object YoutubeDL {
  private val progressRegex = Regex("""\[download\]\s+(\d+(?:\.\d+)?)%(?:.*ETA\s+(?:(\d+):)?(\d+):(\d+))?""")
  private val processes = ConcurrentHashMap<String, Process>()
  @Volatile private var workDir: File? = null

  class CanceledException : Exception()

  enum class UpdateChannel { STABLE }

  @JvmStatic
  fun getInstance(): YoutubeDL = this

  /** Checks that yt-dlp runs; it then runs in a folder of the app's. */
  fun init(context: Context) {
    // Unpacks no Python or yt-dlp, unlike the library's init, so yt-dlp must already be on the
    // system path.
    workDir = File(context.filesDir, "yt-dlp").apply { mkdirs() }
    run(listOf("--version"), null, null)
  }

  fun execute(
      request: YoutubeDLRequest,
      processId: String? = null,
      callback: ((Float, Long, String) -> Unit)? = null
  ): YoutubeDLResponse = run(request.buildCommand(), processId, callback)

  /** Ends the run started under [id], with the programs it started; false when none is running. */
  fun destroyProcessById(id: String): Boolean {
    val process = processes.remove(id) ?: return false
    process.descendants().forEach { it.destroy() }
    process.destroy()
    return true
  }

  /** yt-dlp's own update command; the answer is yt-dlp's. */
  fun updateYoutubeDL(context: Context, updateChannel: UpdateChannel = UpdateChannel.STABLE): String =
      run(listOf("-U"), null, null).out

  /**
   * Runs yt-dlp on every call, where the library returns the version it stored at its last update.
   */
  @JvmStatic
  fun version(context: Context?): String? = run(listOf("--version"), null, null).out.trim()

  private fun run(args: List<String>, processId: String?, callback: ((Float, Long, String) -> Unit)?): YoutubeDLResponse {
    val dir = checkNotNull(workDir) { "YoutubeDL.init was not called" }
    val process = ProcessBuilder(listOf("yt-dlp") + args).directory(dir).start()
    if (processId != null) processes[processId] = process
    val err = StringBuilder()
    val errReader = Thread { err.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
    val out = StringBuilder()
    process.inputStream.bufferedReader().forEachLine { line ->
      out.append(line).append('\n')
      val m = progressRegex.find(line)
      if (callback != null && m != null) {
        val (_, percent, hours, minutes, seconds) = m.groupValues
        val eta = if (seconds.isEmpty()) 0L
                  else (hours.toLongOrNull() ?: 0L) * 3600 + minutes.toLong() * 60 + seconds.toLong()
        callback(percent.toFloat(), eta, line)
      }
    }
    val exitCode = process.waitFor()
    errReader.join()
    if (processId != null && processes.remove(processId) == null) throw CanceledException()
    if (exitCode != 0) throw YoutubeDLException(err.toString().trim().ifEmpty { "yt-dlp exited with $exitCode" })
    return YoutubeDLResponse(exitCode, out.toString(), err.toString())
  }
}
