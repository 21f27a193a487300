/*
 * Shows a full-screen image downloaded from the "url" extra, with a pulsing loading overlay
 * covering the view until the result arrives. Fetching and decoding run on a background thread.
 * runOnUiThread hands the outcome back, either showing the bitmap or showing a toast and
 * finishing.
 */
package com.drasavik

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/** Intent'teki "url" adresindeki resmi tam ekran gösteren görüntüleyici. */
class ImageActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val url = intent.getStringExtra("url")
    // A missing or blank url closes the activity before any view is built.
    if (url.isNullOrBlank()) { finish(); return }

    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    val iv = ImageView(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
      scaleType = ImageView.ScaleType.FIT_CENTER
      setOnClickListener { finish() }          // bir kez dokunulduğunda kapat
    }
    val loading = LoadingLogoView(this).apply {
      setStatus("Resim yükleniyor…")
      startPulse()
    }
    root.addView(iv)
    // Added after the ImageView, the overlay draws on top of it until hide fades it out.
    root.addView(loading)
    setContentView(root)

    thread(name = "image-load") {
      try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
          // Timeouts are in milliseconds: 15 s to connect and 20 s per read. Exceeding either
          // throws, which the catch below turns into a toast and finish.
          connectTimeout = 15000
          readTimeout = 20000
          setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
          instanceFollowRedirects = true
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        // The whole body is read into memory first. decodeByteArray returns null for bytes it
        // cannot decode, which takes the "could not decode" branch.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        runOnUiThread {
          if (bmp != null) { iv.setImageBitmap(bmp); loading.hide() }
          else { loading.hide(); Toast.makeText(this, "Resim çözülemedi", Toast.LENGTH_LONG).show(); finish() }
        }
      } catch (e: Exception) {
        runOnUiThread { loading.hide(); Toast.makeText(this, "Resim yüklenemedi: ${e.message}", Toast.LENGTH_LONG).show(); finish() }
      }
    }
  }
}
