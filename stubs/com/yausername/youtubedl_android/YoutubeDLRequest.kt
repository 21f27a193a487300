// Stand-in for youtubedl-android's YoutubeDLRequest, handing on to Debian's yt-dlp: README.md, "Stand-ins".
package com.yausername.youtubedl_android

/** One yt-dlp run: the options in the order given, each exactly as given, then the url. */
class YoutubeDLRequest(private val url: String) {
  private val options = ArrayList<String>()

  fun addOption(option: String): YoutubeDLRequest = apply { options.add(option) }

  fun addOption(option: String, argument: String): YoutubeDLRequest =
      apply { options.add(option); options.add(argument) }

  fun buildCommand(): List<String> = options + url
}
