/*
 * Plays either a local file or one or two remote streams with a lazily built ExoPlayer, under a
 * pulsing loading overlay and an optional title strip. onCreate builds the views and passes the
 * launch intent to handleIntent, and onNewIntent sends later intents down the same path.
 * handleIntent checks the extras in order: an error closes the window, a local URI goes to
 * playLocal, and otherwise the "urls" or "url" streams are played. The player and its listener are
 * created once and reused for every later intent; the listener hides the overlay once playback is
 * ready and closes the window on errors. A weak static reference to the newest instance lets
 * closeOpen finish the window from outside.
 */
package com.drasavik

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import java.io.File
import java.lang.ref.WeakReference

/**
 * Media3 ExoPlayer ile uzak URL'leri veya lokal dosyaları oynatan Activity.
 *
 * PlayerActivity.closeOpen() — açık bir oynatıcı penceresi varsa kapatır.
 */
class PlayerActivity : Activity() {

    /**
     * Created on first use by handleIntent or playLocal, then reused for later intents; released
     * and set to null in onDestroy.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var label: TextView? = null
    private var overlay: LoadingLogoView? = null

    companion object {
        /**
         * A weak reference, so this static field does not keep a destroyed activity in memory.
         */
        private var instance: WeakReference<PlayerActivity>? = null

        /** Pencere hâlâ açıksa kapat. */
        fun closeOpen() {
            instance?.get()?.finish()
            // Cleared after finishing, so a second call does nothing.
            instance = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Overwrites any earlier value, so closeOpen only reaches the most recently created
        // window.
        instance = WeakReference(this)

        // Oynatıcı açıkken ekran kapanmasın
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this)

        val pv = PlayerView(this).apply {
            setShowNextButton(false)
            setShowPreviousButton(false)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        playerView = pv
        root.addView(pv)

        // Başlık şeridi
        val tv = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(32, 24, 32, 96) // bottom'da kontrollerin üst çizgisinden boşluk
            visibility = android.view.View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.BOTTOM }
        }
        label = tv
        root.addView(tv)

        // Yükleme sırasında gösterilen pulse'lı logo overlay'ı
        val ov = LoadingLogoView(this)
        overlay = ov
        root.addView(ov)
        // The overlay pulses before any intent is read and stays until the listener sees READY or
        // an error.
        ov.startPulse()

        setContentView(root)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent returns it from now on, not the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // Hata mesajı geldiyse göster ve kapat
        val error = intent.getStringExtra("error")
        if (!error.isNullOrBlank()) {
            overlay?.hide()
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val title = intent.getStringExtra("title")
        if (!title.isNullOrBlank()) {
            label?.text = "🎵 $title"
            label?.visibility = android.view.View.VISIBLE
        } else {
            label?.visibility = android.view.View.GONE
        }

        // Lokal kaydedilmiş dosya: ExoPlayer doğrudan dosyayı açar.
        val localUri = intent.getStringExtra("localUri")
        if (!localUri.isNullOrBlank()) {
            localFilePath = intent.getStringExtra("localPath")
            overlay?.setStatus("Yükleniyor…")
            overlay?.startPulse()
            playLocal(localUri)
            return
        }
        localFilePath = null

        // Uzak URL: tek stream veya iki ayrı stream'i MergingMediaSource
        // ile birleştir.
        val singleUrl = intent.getStringExtra("url")
        val streams = intent.getStringArrayListExtra("urls")
            ?.filter { it.isNotBlank() }
            ?: listOfNotNull(singleUrl?.takeIf { it.isNotBlank() })
        // With nothing to play, the window stays open showing the status, and a later intent
        // through onNewIntent can still start playback.
        if (streams.isEmpty()) {
            overlay?.setStatus("Bağlanıyor…")
            return
        }

        overlay?.setStatus("Yükleniyor…")
        overlay?.startPulse()
        // Reusing the player means a new intent replaces the current media instead of adding a
        // second player and a second listener.
        val p = player ?: buildPlayer().also {
            player = it
            playerView?.player = it
            attachListener(it)
        }

        // Only the first two entries are used, and any further ones are ignored;
        // MergingMediaSource plays both at once as one item and combines their tracks.
        if (streams.size >= 2) {
            // İlk iki progresif HTTP(S) stream — MergingMediaSource ile birleştir.
            val factory = buildHttpFactory()
            val sources = MergingMediaSource(
                ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(streams[0])),
                ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(streams[1]))
            )
            p.setMediaSource(sources)
        } else {
            // Tek URL: oynatıcının media source factory'si ile aç.
            p.setMediaItem(MediaItem.fromUri(streams[0]))
        }
        // setMediaSource and setMediaItem replace whatever was loaded before, so prepare starts
        // the new media from scratch.
        p.prepare()
        p.playWhenReady = true
    }

    /** HTTP factory'sini her zaman aynı şekilde yapılandır. */
    private fun buildHttpFactory(): DefaultHttpDataSource.Factory {
        // Shared by buildPlayer and the merged sources, so every remote request sends the same
        // user agent and follows redirects between http and https.
        return DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 14)")
            .setAllowCrossProtocolRedirects(true)
    }

    /**
     * Lokal dosyayı oynat; oynatıcı henüz yoksa önce oluştur.
     */
    private fun playLocal(uri: String) {
        val p = player ?: buildPlayer().also {
            player = it
            playerView?.player = it
            attachListener(it)
        }
        // DefaultDataSource.Factory can read file and content URIs, which the HTTP-only factory
        // set in buildPlayer cannot.
        p.setMediaSource(
            ProgressiveMediaSource.Factory(DefaultDataSource.Factory(this))
                .createMediaSource(MediaItem.fromUri(Uri.parse(uri)))
        )
        p.prepare()
        p.playWhenReady = true
    }


    /**
     * Single-URL items go through DefaultMediaSourceFactory, which works out the media type and
     * fetches over the HTTP factory.
     */
    private fun buildPlayer(): ExoPlayer {
        val httpFactory = buildHttpFactory()
        return ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
    }

    /**
     * Overlay görünürlüğünü Player state'e bağla:
     *   BUFFERING → LoadingLogoView göster (pulse devam)
     *   READY     → overlay gizle
     *   ERROR     → overlay gizle, harici oynatıcı dene ya da Toast gösterip kapat
     */
    private fun attachListener(p: ExoPlayer) {
        // Added exactly once for each player, because a player is built only when the field is
        // null.
        p.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    androidx.media3.common.Player.STATE_BUFFERING -> {
                        overlay?.setStatus("Yükleniyor…")
                        // startPulse runs only when the overlay is not VISIBLE, so rebuffering
                        // after READY shows it again, while an overlay that is already visible
                        // only gets the new status.
                        if (overlay?.visibility != android.view.View.VISIBLE) overlay?.startPulse()
                    }
                    androidx.media3.common.Player.STATE_READY -> overlay?.hide()
                    else -> Unit
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Lokal dosya varsa harici oynatıcıya devret; Toast'a düşmeden önce.
                overlay?.hide()
                val path = localFilePath
                // Tried only for local playback; if openExternally returns false, control falls
                // through to the error Toast below.
                if (path != null && openExternally(path)) {
                    Toast.makeText(this@PlayerActivity, "Uygulama içinde oynatılamadı, harici oynatıcıda açıldı", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
                Toast.makeText(
                    this@PlayerActivity,
                    "Oynatılamadı: ${error.errorCodeName}",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        })
    }

    /**
     * Non-null only while a local URI is playing and the intent carried a "localPath" extra.
     */
    private var localFilePath: String? = null

    /**
     * Lokal dosyayı harici bir oynatıcı uygulamasına devret (FileProvider
     * URI + VIEW intent). MIME uzantıdan tahmin edilir.
     */
    private fun openExternally(path: String): Boolean = runCatching {
        val f = File(path)
        if (!f.exists()) return@runCatching false
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
        val mime = when {
            path.endsWith(".mkv", true)  -> "video/x-matroska"
            path.endsWith(".webm", true) -> "video/webm"
            path.endsWith(".mp3", true)  -> "audio/mpeg"
            path.endsWith(".m4a", true)  -> "audio/mp4"
            path.endsWith(".opus", true) -> "audio/opus"
            else -> "video/mp4"
        }
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // Without this flag the receiving app could not read the content URI made by
            // FileProvider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        true
    }.getOrDefault(false)

    override fun onPause() {
        super.onPause()
        // Only pauses; the player and its media stay loaded until onDestroy.
        player?.pause()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        // Singleton bağını yalnızca bu örneğe aitse temizle
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }
}
