// Stand-in for youtubedl-android's FFmpeg, handing on to Debian's ffmpeg: README.md, "Stand-ins".
package com.yausername.ffmpeg

import android.content.Context

import com.yausername.youtubedl_android.YoutubeDLException

object FFmpeg {
  @JvmStatic
  fun getInstance(): FFmpeg = this

  /** Checks that ffmpeg runs. */
  fun init(context: Context) {
    val process = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
    process.inputStream.readBytes()
    if (process.waitFor() != 0) throw YoutubeDLException("ffmpeg did not start")
  }
}
