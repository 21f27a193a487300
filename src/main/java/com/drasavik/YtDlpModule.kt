/*
 * Connects a React Native app to the yt-dlp and FFmpeg engine. The engine is started once on a
 * background thread. The module resolves stream addresses for an in-app player and runs downloads,
 * reporting title, progress, completion and errors to JS as device events. Playback and prefetch
 * share an expiring stream cache kept in memory and mirrored to shared preferences, keyed by the
 * source URL or, for Spotify links, by a ytsearch1 query built from artist and title. Downloads
 * are tracked in two static synchronized sets that the update loop, the foreground DownloadService
 * and cancellation all consult. Blocking work waits through waitForEngine before calling yt-dlp.
 */
package com.drasavik

import android.content.ComponentName
import android.os.Parcelable

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.util.Collections

/**
 * yt-dlp JS köprüsü + indirme yöneticisi.
 */
class YtDlpModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Process-wide state: the engine flags and the download id sets live in the companion, so
     * every instance of the module sees the same values.
     */
    companion object {
        const val NAME = ""
        const val PREFS_NAME = "DownloadPrefs"
        const val KEY_OUT_DIR = "output_directory"

        /**
         * Read and written only inside the synchronized block in initEngine, so a later call
         * returns before starting a second thread.
         */
        private var engineStarted = false
        @Volatile private var engineReady = false
        /**
         * Set at most once, when init throws. engineReady then stays false, and waitForEngine
         * stops waiting as soon as this is non-null so callers can report the message instead of
         * running yt-dlp.
         */
        @Volatile private var engineError: String? = null

        /**
         * Static accessor for native callers. It reports true only after a successful init.
         */
        @JvmStatic
        fun isEngineReady(): Boolean = engineReady

        /** Motoru (yt-dlp + FFmpeg) bir kez, arka plan iş parçacığında başlatır. */
        @JvmStatic
        fun initEngine(context: android.content.Context) {
            // The check-and-set is atomic, so concurrent calls start at most one init thread. The
            // flag is set before the thread runs, so an init that fails is not retried for the
            // rest of the process.
            synchronized(this) {
                if (engineStarted) return
                engineStarted = true
            }
            // YoutubeDL is initialized first and FFmpeg second, both on a named background thread.
            // If the first throws, FFmpeg is never initialized.
            Thread(Runnable {
                try {
                    YoutubeDL.getInstance().init(context)
                    FFmpeg.getInstance().init(context)
                    // Reached only when both inits succeed. If FFmpeg init throws, the catch
                    // records engineError and the module stays not ready.
                    engineReady = true
                } catch (e: Throwable) {
                    engineError = "yt-dlp motoru başlatılamadı: ${e.message ?: e.javaClass.simpleName}"
                    // Leaves the Runnable so no self-update is attempted on an engine that did not
                    // start.
                    return@Runnable
                }
                // Arka planda: en fazla günde bir yt-dlp güncellemesi.
                try {
                    // The last update time is persisted so the once-a-day limit holds across app
                    // restarts.
                    val prefs = context.getSharedPreferences("", android.content.Context.MODE_PRIVATE)
                    val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L)
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms. A missing timestamp reads as 0, so the
                    // first run always updates.
                    if (System.currentTimeMillis() - lastUpdate > 24 * 60 * 60 * 1000L) {
                        // Aktif indirme varken güncelleme yapma (en fazla 5 dk beklenir)
                        var waited = 0
                        // Polls every 2 s, up to 300,000 ms of sleep (150 checks). After that the
                        // update runs even if downloads are still active.
                        while (activeIds.isNotEmpty() && waited < 300_000) { Thread.sleep(2000); waited += 2000 }
                        YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
                        // The timestamp is written only after updateYoutubeDL returns. A throwing
                        // update leaves the old value, so the next process start tries again.
                        prefs.edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply()
                    }
                } catch (_: Throwable) {}
            }, "ytdlp-engine-init").start()
        }
        /**
         * Preference key holding the time of the last successful engine update, in epoch
         * milliseconds.
         */
        const val KEY_LAST_UPDATE = "last_engine_update_ms"
        /**
         * Preference key read by savedDir and getSavedDirectory, and written by setSavedDirectory.
         */
        const val KEY_SAVE_DIR = "selected_save_directory"
        /**
         * Preference key holding the stream cache as a JSON array string.
         */
        const val KEY_STREAM_CACHE = "stream_url_cache_v3"
        /**
         * Fallback for the saved directory when nothing has been stored.
         */
        const val DEFAULT_DIR = "/storage/emulated/0/Download"

        /**
         * Holds a download id from startDownload until runDownload's finally block, and also lets
         * the self-update wait while downloads run. Synchronized because the JS thread, download
         * threads and the init thread all touch it.
         */
        private val activeIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
        /**
         * Ids asked to stop by cancelDownload or resetPendingDownloads. The progress callback
         * stops emitting for them, and cancelCleanup removes them again.
         */
        private val cancelledIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    }

    override fun getName(): String = NAME

    // ─── Paylaşıldan gelen linki JS'e bildir ────────────────────────────
    init {
        // Registered when the module is constructed. Each link handed over by ShareIntentHandler
        // is forwarded as a yt-dlp-shared-link event carrying url and action.
        ShareIntentHandler.setEmitter { info ->
            val p = Arguments.createMap().apply {
                putString("url", info.url)
                putString("action", info.action)
            }
            emitJsEvent("yt-dlp-shared-link", p)
        }
    }

    /** Bekleyen paylaşım varsa döner, yoksa null. */
    @ReactMethod
    fun getPendingSharedLink(promise: Promise) {
        // The resolved map uses the same url and action keys as the shared-link event. Resolves
        // null when nothing is pending.
        val info = ShareIntentHandler.consumePending()
        if (info == null) {
            promise.resolve(null)
        } else {
            val m = Arguments.createMap().apply {
                putString("url", info.url)
                putString("action", info.action)
            }
            promise.resolve(m)
        }
    }

    /**
     * Uygulama içi oynatıcı: akış adresini yt-dlp ile çözer ve
     * PlayerActivity'de açar.
     */
    @ReactMethod
    fun playUrl(url: String, promise: Promise) {
        // Oynatıcıyı hemen aç; hata olursa kapatılır.
        startPlayer(null, null)
        // The player has already been opened empty: a null url gives an empty list, so no url
        // extras are set. Resolution then runs on this worker thread. Every failure path calls
        // PlayerActivity.closeOpen before rejecting. The promise resolves with the stream string,
        // which may hold several newline-separated addresses.
        Thread(Runnable {
            try {
                // Waits up to 3 minutes. If the engine is neither ready nor failed by then,
                // execution continues, and a failing yt-dlp call lands in the outer catch as
                // PLAY_FAILED.
                waitForEngine()
                engineError?.let {
                    PlayerActivity.closeOpen()
                    promise.reject("ENGINE", it)
                    return@Runnable
                }
                // ÖNBELLEK: daha önce çözülmüş URL anında başlar.
                cachedStream(url)?.let { cached ->
                    android.util.Log.i("", "cache hit (0 ms)")
                    // A cached value may hold several newline-separated addresses; startPlayer
                    // splits them again.
                    startPlayer(cached, null)
                    promise.resolve(cached)
                    return@Runnable
                }
                // SPOTIFY: şarkı bilgisini al, YouTube'da ara ve en iyi ses
                // akışını oynat.
                if (isSpotifyUrl(url)) {
                    val t0 = System.currentTimeMillis()
                    // Network lookup of the track name. It returns null only when both the page
                    // attempts and the oEmbed fallback fail.
                    val track = resolveSpotify(url)
                    if (track == null) {
                        PlayerActivity.closeOpen()
                        promise.reject("SPOTIFY", "Spotify şarkı bilgisi alınamadı")
                        return@Runnable
                    }
                    // A null artist is dropped. Example: artist "A", title "B" gives display "A -
                    // B" and query "ytsearch1:A B"; with no artist, display and query hold only
                    // "B".
                    val display = listOfNotNull(track.artist, track.title).joinToString(" - ")
                    val query = "ytsearch1:" + listOfNotNull(track.artist, track.title).joinToString(" ")
                    // Arama sorgusu için aynı önbellek (tekrar açılışta anlık).
                    cachedStream(query)?.let { ch ->
                        android.util.Log.i("", "spotify cache hit")
                        startPlayer(ch, display)
                        promise.resolve(ch)
                        return@Runnable
                    }
                    // Asks for audio only. The first search hit is used because the query is
                    // prefixed with ytsearch1.
                    val req = YoutubeDLRequest(query)
                        .addOption("--no-playlist")
                        .addOption("", "bestaudio/best")
                        .addOption("")
                    val out = YoutubeDL.getInstance().execute(req).out
                    // Only lines starting with http count as addresses, and the last one is
                    // played.
                    val lines = out.lines().map { it.trim() }.filter { it.startsWith("http") }
                    val best = lines.lastOrNull()
                    if (best == null) {
                        PlayerActivity.closeOpen()
                        promise.reject("SPOTIFY", "Şarkının ses akışı bulunamadı")
                        return@Runnable
                    }
                    android.util.Log.i("", "spotify=$display (${System.currentTimeMillis() - t0}")
                    // Cached under the search query rather than the Spotify URL, so any link that
                    // resolves to the same artist and title hits the cache.
                    cacheStream(query, best)
                    startPlayer(best, display)
                    promise.resolve(best)
                    return@Runnable
                }

                // Birleştirme yok: ayrı video+ses adresleri oynatıcıya verilir.
                val t0 = System.currentTimeMillis()
                // The format selector prefers avc1 video up to 1080 high plus the best audio, then
                // a single format that has both audio and video, then whatever is best.
                val req = YoutubeDLRequest(url)
                    .addOption("--no-playlist")
                    .addOption("--extractor-args", "youtube:player_client=android")
                    .addOption("", "bv*[vcodec^=avc1][height<=1080]+ba/b[acodec!=none][vcodec!=none]/b")
                    .addOption("")
                // Only a "no video" error on an instagram.com URL is handled here, by showing the
                // post image. Any other failure is rethrown to the outer catch.
                val streamOut = try {
                    YoutubeDL.getInstance().execute(req).out
                } catch (e: Throwable) {
                    // Instagram FOTOĞRAF gönderisi: video yok → resmi uygulama
                    // içindeki ImageActivity'de aç.
                    if ((e.message ?: "").contains("no video", true) &&
                        url.contains("instagram.com", true)) {
                        // fetchOg returns null on any network or parse error. The image address
                        // comes from page data first, then og:image.
                        val og = fetchOg(url)?.image
                        if (og != null) {
                            android.util.Log.i(
                                "",
                                "image=${og.take(60)} (${System.currentTimeMillis() - t0}")
                            // The empty player is closed before ImageActivity is started, so the
                            // image does not open behind it.
                            PlayerActivity.closeOpen()
                            val intent = android.content.Intent(
                                reactContext,
                                ImageActivity::class.java
                            )
                            intent.putExtra("url", og)
                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            reactContext.startActivity(intent)
                            promise.resolve(og)
                        } else {
                            PlayerActivity.closeOpen()
                            promise.reject("NO_IMAGE", "Bu gönderi fotoğraf ama resim adresi alınamadı")
                        }
                        return@Runnable
                    }
                    // Rethrown so the outer catch closes the player and rejects with PLAY_FAILED.
                    throw e
                }
                // yt-dlp birden çok ayrı URL döndürebilir (ör. video + ses);
                // hepsi oynatıcıya gider.
                val urls = streamOut.lines().map { it.trim() }.filter { it.startsWith("http") }
                // Reached when yt-dlp succeeded but printed no http line.
                if (urls.isEmpty()) {
                    PlayerActivity.closeOpen()
                    promise.reject("NO_STREAM", "Akış adresi bulunamadı")
                    return@Runnable
                }
                android.util.Log.i(
                    "",
                    "stream hazır (${System.currentTimeMillis() - t0}${urls.size} parça): ${urls.first().take(60)}")
                // The same newline-joined string is cached and returned to JS. Example: a video
                // address and an audio address become "v\na".
                val rawUrl = urls.joinToString("\n")
                // ÖNBELLEĞE AL: bir daha açılışta anlık başlasın.
                cacheStream(url, rawUrl)
                // The already split list is passed directly instead of re-splitting rawUrl.
                startPlayerMulti(urls, null)
                promise.resolve(rawUrl)
            } catch (e: Throwable) {
                // Covers engine, network and yt-dlp failures alike; the message falls back to the
                // exception class name.
                android.util.Log.w("", "playUrl hatası: ${e.message}")
                PlayerActivity.closeOpen()
                promise.reject("PLAY_FAILED", e.message ?: e.javaClass.simpleName, e)
            }
        }, "").start()
    }

    /**
     * ÖNBELLEK: çözülmüş akış adresleri süreleri dolana dek cihazda tutulur
     * → tekrar açmada anlık başlangıç.
     */
    private val streamCache = java.util.concurrent.ConcurrentHashMap<String, Pair<String, Long>>()
    /**
     * Set before reading, so loading is attempted at most once per module instance, even when it
     * throws.
     */
    @Volatile private var streamCacheLoaded = false
    /**
     * Fills streamCache from the persisted JSON array on the first cache lookup.
     */
    private fun loadStreamCacheOnce() {
        if (streamCacheLoaded) return
        streamCacheLoaded = true
        try {
            val raw = reactContext
                .getSharedPreferences("", android.content.Context.MODE_PRIVATE)
                .getString(KEY_STREAM_CACHE, null) ?: return
            val arr = org.json.JSONArray(raw)
            val now = System.currentTimeMillis()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("") ?: ""
                val stream = o.optString("") ?: ""
                val expiry = o.optLong("")
                // Entries with a blank key, a blank value or a past expiry are skipped, so stale
                // entries disappear on load.
                if (url.isNotBlank() && stream.isNotBlank() && expiry > now) {
                    streamCache[url] = Pair(stream, expiry)
                }
            }
            android.util.Log.i("", "önbellek yüklendi: ${streamCache.size} kayıt")
        } catch (_: Throwable) {}
    }

    /**
     * Rewrites the whole persisted array from the map each time. Iteration order of a
     * ConcurrentHashMap is hash order, not insertion order, so once there are more than 20 entries
     * the subset written is not chosen by age.
     */
    private fun saveStreamCache() {
        try {
            val arr = org.json.JSONArray()
            // En fazla 20 kayıt yazılır (boyut sınırı).
            streamCache.entries.take(20).forEach { (url, pair) ->
                arr.put(org.json.JSONObject().apply {
                    put("", url)
                    put("", pair.first)
                    put("", pair.second)
                })
            }
            reactContext
                .getSharedPreferences("", android.content.Context.MODE_PRIVATE)
                .edit().putString(KEY_STREAM_CACHE, arr.toString()).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Expiry is taken from the first expire= query value found anywhere in the joined string, read
     * as Unix seconds. A second pattern parsed as hexadecimal serves as the alternative source.
     */
    private fun cacheStream(url: String, rawUrl: String) {
        // URL'deki `expire=` (Unix zaman); yoksa 1 saat geçerli sayılır.
        val expSec = Regex("[?&]expire=(\\d+)").find(rawUrl)?.groupValues?.get(1)?.toLongOrNull()
            ?: Regex("").find(rawUrl)?.groupValues?.get(1)?.toLongOrNull(16)
        // Example: expire=1700000000 gives 1,700,000,000,000 ms minus 60,000, so the entry lapses
        // one minute before the address does. Without an expiry value the entry lasts 3,600,000 ms
        // from now.
        val expiryMs = if (expSec != null && expSec > 0) expSec * 1000L - 60_000L
                       else System.currentTimeMillis() + 3600_000L
        // An address already expired, or within its last minute, is not cached.
        if (expiryMs <= System.currentTimeMillis()) return
        // When more than 30 entries exist, the whole map is dropped rather than evicting a single
        // entry.
        if (streamCache.size > 30) streamCache.clear()
        streamCache[url] = Pair(rawUrl, expiryMs)
        // Persisting on every insert keeps the disk copy in step with the map.
        saveStreamCache() // diske de yaz: uygulama kapanınca ölmesin
    }

    /**
     * Lazily loads the persisted cache, then returns the value only while its expiry is in the
     * future. An expired entry is removed from memory; the disk copy changes only at the next
     * save.
     */
    private fun cachedStream(url: String): String? {
        loadStreamCacheOnce()
        val t = streamCache[url] ?: return null
        return if (t.second > System.currentTimeMillis()) t.first
               else { streamCache.remove(url); null }
    }

    /**
     * Akışı arka planda çözüp önbelleğe alır → sonraki playUrl aynı URL için
     * anında başlar.
     */
    @ReactMethod
    fun prefetchStream(url: String, promise: Promise) {
        // Resolves before any work, so JS never learns whether prefetching succeeded. Outcomes are
        // only logged.
        promise.resolve(true) // JS'i bekletme
        Thread(Runnable {
            val t0 = System.currentTimeMillis()
            try {
                waitForEngine()
                // With a failed engine there is nothing to prefetch, so the call ends silently.
                if (engineError != null) return@Runnable
                if (cachedStream(url) != null) return@Runnable // zaten hazır
                // Follows the same Spotify path as playUrl and caches under the same ytsearch1
                // query, so a later playUrl for that track finds it.
                if (isSpotifyUrl(url)) {
                    val track = resolveSpotify(url) ?: return@Runnable
                    val query = "ytsearch1:" +
                        listOfNotNull(track.artist, track.title).joinToString(" ")
                    if (cachedStream(query) != null) return@Runnable
                    val req = YoutubeDLRequest(query)
                        .addOption("--no-playlist")
                        .addOption("", "bestaudio/best")
                        .addOption("")
                    // Keeps the last http line, matching the choice playUrl makes.
                    val out = YoutubeDL.getInstance().execute(req).out
                    out.lines().map { it.trim() }.lastOrNull { it.startsWith("http") }
                        ?.let { cacheStream(query, it); android.util.Log.i("", "prefetch: spotify hazır") }
                } else {
                    // Uses the same options as the non-Spotify branch of playUrl, so the cached
                    // value is interchangeable with what playUrl would resolve.
                    val req = YoutubeDLRequest(url)
                        .addOption("--no-playlist")
                        .addOption("--extractor-args", "youtube:player_client=android")
                        .addOption("", "bv*[vcodec^=avc1][height<=1080]+ba/b[acodec!=none][vcodec!=none]/b")
                        .addOption("")
                    val out = YoutubeDL.getInstance().execute(req).out
                    val urls = out.lines().map { it.trim() }.filter { it.startsWith("http") }
                    if (urls.isNotEmpty()) {
                        // Stored newline-joined, exactly as playUrl stores it.
                        cacheStream(url, urls.joinToString("\n"))
                        android.util.Log.i(
                            "",
                            "prefetch hazır (${System.currentTimeMillis() - t0}${urls.size} parça)")
                    }
                }
            } catch (t: Throwable) {
                // Any failure, including engine or network errors, just skips the prefetch.
                android.util.Log.i("", "prefetch atlandı: ${t.message}")
            }
        }, "ytdlp-prefetch").start()
    }

    /** Açık oynatıcıyı kapatır. */
    @ReactMethod
    fun closePlayer(promise: Promise) {
        // A failure resolves false instead of rejecting, so JS needs no error handler.
        try {
            PlayerActivity.closeOpen()
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    /** JS bekleyen paylaşımı tükettiğini bildirir. */
    @ReactMethod
    fun ackSharedLink(promise: Promise) {
        // Like closePlayer, this reports failure as false rather than rejecting.
        try {
            ShareIntentHandler.clearPending()
            promise.resolve(true)
        } catch (_: Exception) { promise.resolve(false) }
    }

    /** Yüklü sürüm bilgisi. */
    @ReactMethod
    fun getAppVersion(promise: Promise) {
        // On API 28 and up, longVersionCode is truncated to Int for the JS map. Older releases
        // read the deprecated versionCode field.
        try {
            val pi = reactContext.packageManager
                .getPackageInfo(reactContext.packageName, 0)
            val m = Arguments.createMap().apply {
                putString("versionName", pi.versionName ?: "")
                putInt(
                    "versionCode",
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                        pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
                )
                putString("packageName", reactContext.packageName)
            }
            promise.resolve(m)
        } catch (e: Exception) {
            promise.reject("VERSION", e.message, e)
        }
    }

    /**
     * Resolves false when the PowerManager service is missing or the call throws.
     */
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            val pm = reactContext.getSystemService(android.os.PowerManager::class.java)
            val ok = pm?.isIgnoringBatteryOptimizations(reactContext.packageName) ?: false
            promise.resolve(ok)
        } catch (_: Throwable) { promise.resolve(false) }
    }

    /** Pil optimizasyonundan muafiyet ister; zaten muafsa sormaz. */
    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        // Asks the system for an exemption, unless the app already has one.
        val pkg = reactContext.packageName
        try {
            val pm = reactContext.getSystemService(android.os.PowerManager::class.java)
            // A null PowerManager compares unequal to true, so the request is still attempted.
            if (pm?.isIgnoringBatteryOptimizations(pkg) == true) {
                promise.resolve(true) // zaten açık — tekrar sorma
                return
            }
            // Started from the application context, which on Android requires
            // FLAG_ACTIVITY_NEW_TASK.
            val intent = android.content.Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:$pkg"))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            // Resolves true once the dialog is launched, not once the user grants the exemption.
            promise.resolve(true)
        } catch (e: Throwable) {
            android.util.Log.w("", "pil ayarı açılamadı: ${e.message}")
            promise.reject("BATTERY", e.message ?: "", e)
        }
    }

    /** Uygulamanın bağlantı açma (varsayılan olarak aç) durumunu okur. */
    @ReactMethod
    fun getLinkHandlingState(promise: Promise) {
        // The result map is always resolved, never rejected. On old releases or on error it
        // carries supported=false.
        val result = Arguments.createMap()
        try {
            result.putString("packageName", reactContext.packageName)
            // Older releases get only packageName and supported=false; no hosts or
            // linkHandlingAllowed keys are set.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                // Alan doğrulama durumu yalnız API 31+ ile okunabilir
                result.putBoolean("supported", false)
                promise.resolve(result)
                return
            }
            val manager = reactContext
                .getSystemService(android.content.pm.verify.domain.DomainVerificationManager::class.java)
            val userState = manager?.getDomainVerificationUserState(reactContext.packageName)
            // supported is false when the manager or the user state is unavailable. The remaining
            // keys are still filled with false or empty values.
            val supported = userState != null
            result.putBoolean("supported", supported)
            result.putBoolean(
                "linkHandlingAllowed",
                userState?.isLinkHandlingAllowed == true
            )
            val hosts = Arguments.createArray()
            // Each host state maps to verified, selected or none. Any other state constant also
            // becomes none.
            userState?.hostToStateMap?.forEach { (host, state) ->
                val entry = Arguments.createMap()
                entry.putString("host", host)
                entry.putString(
                    "state",
                    when (state) {
                        android.content.pm.verify.domain.DomainVerificationUserState.DOMAIN_STATE_VERIFIED ->
                            "verified"
                        android.content.pm.verify.domain.DomainVerificationUserState.DOMAIN_STATE_SELECTED ->
                            "selected"
                        else -> "none"
                    }
                )
                hosts.pushMap(entry)
            }
            result.putArray("hosts", hosts)
            promise.resolve(result)
        } catch (e: Throwable) {
            android.util.Log.w("", "link durumu okunamadı: ${e.message}")
            result.putBoolean("supported", false)
            promise.resolve(result)
        }
    }

    /**
     * Below API 31 it throws on purpose, so control jumps to the app-details fallback screen.
     */
    @ReactMethod
    fun openLinkHandlingSettings(promise: Promise) {
        val pkg = reactContext.packageName
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) throw IllegalStateException("")
            reactContext.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                    android.net.Uri.parse("package:$pkg")
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (_: Throwable) {
            // Doğrudan ekran açılamazsa → uygulama ayrıntı sayfası
            try {
                reactContext.startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:$pkg")
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                promise.resolve(true)
            } catch (e2: Throwable) {
                // Rejects only when both settings screens fail to start.
                promise.reject("LINK_SETTINGS", e2.message ?: "Ayarlar açılamadı", e2)
            }
        }
    }

    /** Güncelleme APK'sını indirir ve kurulumu başlatır (izin yoksa ayar ekranını açar). */
    @ReactMethod
    fun installApkFromUrl(url: String, promise: Promise) {
        // Runs in a fixed order: download into the cache directory, reject small files, verify
        // package name and signer, check install permission, then launch the installer. The
        // promise resolves "permission" or "install"; everything else rejects with APK.
        Thread(Runnable {
            try {
                val dir = File(reactContext.cacheDir, "apk")
                if (!dir.exists()) dir.mkdirs()
                val apk = File(dir, "atlas-update.apk")
                // A leftover file from an earlier attempt is removed before downloading again.
                if (apk.exists()) apk.delete()
                // Redirects are followed, with a 20 s connect timeout and a 120 s read timeout.
                // The body is copied through a 64 KiB buffer.
                val conn = (java.net.URL(url).openConnection()
                    as java.net.HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 20_000
                    readTimeout = 120_000
                }
                conn.inputStream.use { inp ->
                    apk.outputStream().use { out -> inp.copyTo(out, 65536) }
                }
                android.util.Log.i("", "APK indirildi: ${apk.length()} bayt")
                // Files under 500,000 bytes are rejected as a failed download.
                if (apk.length() < 500_000) {
                    promise.reject("APK", "APK indirilemedi (${apk.length()} bayt)")
                    return@Runnable
                }
                // A file whose package name or signer does not match is deleted before rejecting.
                if (!isSignedLikeThisApp(apk)) {
                    apk.delete()
                    promise.reject("APK", "APK imzası bu uygulamayla eşleşmiyor")
                    return@Runnable
                }
                if (!reactContext.packageManager.canRequestPackageInstalls()) {
                    reactContext.startActivity(
                        android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:${reactContext.packageName}")
                        ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    promise.resolve("permission") // JS izin alınca tekrar çağırsın
                    return@Runnable
                }
                // The installer is shown only after the size and signature checks pass.
                installApkFile(apk)
                promise.resolve("install")
            } catch (e: Exception) {
                android.util.Log.w("", "güncelleme hatası: ${e.message}")
                promise.reject("APK", e.message ?: "Güncelleme indirilemedi", e)
            }
        }, "apk-update").start()
    }

    /** APK'nın bu uygulamanın paket adını taşıdığını ve aynı anahtarla imzalandığını denetler. */
    private fun isSignedLikeThisApp(apk: java.io.File): Boolean {
        // Any exception, including an unparsable archive, yields false.
        return try {
            val pm = reactContext.packageManager
            val pkg = reactContext.packageName
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // On API 28 and up, signing certificates are read from the archive and each is
                // checked against the installed package with hasSigningCertificate.
                val archive = pm.getPackageArchiveInfo(
                    apk.absolutePath, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != pkg) return false
                val signing = archive.signingInfo ?: return false
                val matches = { sig: android.content.pm.Signature ->
                    pm.hasSigningCertificate(pkg, sig.toByteArray(),
                        android.content.pm.PackageManager.CERT_INPUT_RAW_X509)
                }
                // With several signers, every signer must be a certificate of the installed
                // package, and an empty array fails.
                if (signing.hasMultipleSigners()) {
                    val signers = signing.apkContentsSigners ?: return false
                    signers.isNotEmpty() && signers.all(matches)
                } else {
                    // With a single signer, any certificate in its rotation history may match the
                    // installed package.
                    val history = signing.signingCertificateHistory ?: return false
                    history.any(matches)
                }
            } else {
                @Suppress("DEPRECATION")
                val flags = android.content.pm.PackageManager.GET_SIGNATURES
                // Before API 28, the archive's signature set must equal the installed signature
                // set exactly.
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
                if (archive.packageName != pkg) return false
                @Suppress("DEPRECATION")
                val archiveSigs = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSigs = pm.getPackageInfo(pkg, flags).signatures?.toSet() ?: return false
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Exposes the APK through the package's FileProvider authority and grants the installer read
     * access to that content URI.
     */
    private fun installApkFile(apk: File) {
        val uri = androidx.core.content.FileProvider.getUriForFile(
            reactContext, "${reactContext.packageName}.fileprovider", apk)
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        reactContext.startActivity(intent)
    }

    /** Oynatıcı aktivitesini başlatır (satır başına bir adres). */
    private fun startPlayer(url: String?, title: String?) {
        // Splits a newline-joined stream string into trimmed, non-blank addresses. A null string
        // gives an empty list.
        startPlayerMulti(
            url?.split("\n")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList(),
            title)
    }
    /**
     * The first address always goes in url, and the full list goes in urls only when there are two
     * or more. Example: a single address sets only url; video plus audio sets both extras. An
     * empty list sets neither.
     */
    private fun startPlayerMulti(urls: List<String>, title: String?) {
        val intent = android.content.Intent(reactContext, PlayerActivity::class.java)
        if (urls.isNotEmpty()) intent.putExtra("url", urls.first()) // tek-parça yedek
        if (urls.size > 1) intent.putStringArrayListExtra("urls", ArrayList(urls))
        if (title != null) intent.putExtra("title", title)
        // Oynatıcı zaten en üstteyse yeniden kullanılır.
        intent.addFlags(
            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
            android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        reactContext.startActivity(intent)
    }

    /**
     * Reports the current flag without waiting for init to finish.
     */
    @ReactMethod
    fun isEngineReady(promise: Promise) {
        promise.resolve(engineReady)
    }

    /** İndirilen dosyayı sistemin varsayılan uygulamasıyla açar (FileProvider üzerinden). */
    @ReactMethod
    fun openFile(path: String, promise: Promise) {
        try {
            val file = File(path)
            if (!file.exists()) {
                promise.reject("NOT_FOUND", "Dosya bulunamadı: $path")
                return
            }
            val uri = fileUri(file)
            val mime = mimeOf(path)
            android.util.Log.i("", "openFile: $uri mime=$mime")
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            android.util.Log.e("", "openFile hatası: ${e.javaClass.simpleName}: ${e.message}", e)
            promise.reject("OPEN_FAILED", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    /**
     * Dosyayı uygulama içindeki oynatıcıda açar. Ses dosyalarında başlık
     * olarak dosya adı verilir.
     */
    @ReactMethod
    fun playFile(path: String, promise: Promise) {
        // Both the content URI and the absolute path are passed to the player. The file name
        // becomes the title only when the guessed MIME type is audio.
        try {
            val file = File(path)
            if (!file.exists()) {
                promise.reject("NOT_FOUND", "Dosya bulunamadı: $path")
                return
            }
            val uri = fileUri(file)
            val mime = mimeOf(path)
            val intent = android.content.Intent(reactContext, PlayerActivity::class.java).apply {
                putExtra("localUri", uri.toString())
                putExtra("localPath", file.absolutePath)
                if (mime.startsWith("audio/")) putExtra("title", file.nameWithoutExtension)
                addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            android.util.Log.i("", "playFile: $uri mime=$mime")
            reactContext.startActivity(intent)
            promise.resolve(uri.toString())
        } catch (e: Exception) {
            android.util.Log.e("", "playFile hatası: ${e.javaClass.simpleName}: ${e.message}", e)
            promise.reject("PLAY_FILE", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    /** Dosyayı sistem paylaşım menüsünden paylaşır (MP3 WhatsApp'a vb.). */
    @ReactMethod
    fun shareFile(path: String, promise: Promise) {
        // The subject line is the file name without its extension.
        try {
            val file = File(path)
            if (!file.exists()) {
                promise.reject("NOT_FOUND", "Dosya bulunamadı: $path")
                return
            }
            val uri = fileUri(file)
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = mimeOf(path)
                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                putExtra(android.content.Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = android.content.Intent.createChooser(intent, "Paylaş")
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(chooser)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SHARE_FAILED", e.message, e)
        }
    }

    /**
     * Bağlantıyı bu uygulama dışındaki bir tarayıcıda açar (Chrome, yoksa
     * Firefox, yoksa ilk aday). Aday yoksa sistem seçicisini gösterir.
     */
    @ReactMethod
    fun openUrl(url: String, promise: Promise) {
        // Lists apps that can open the link, leaves out this package and repeated package names,
        // and launches one of them explicitly. It resolves with the chosen package name, or with
        // "chooser".
        try {
            val viewIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addCategory(android.content.Intent.CATEGORY_BROWSABLE)
            val pm = reactContext.packageManager
            // Bu bağlantıyı açabilen uygulamalar (bu uygulama hariç)
            val candidates = pm.queryIntentActivities(viewIntent, 0)
                .mapNotNull { it.activityInfo?.packageName }
                .filter { it != reactContext.packageName }
                .distinct()

            // With no outside candidate, the system chooser is shown, with this app's MainActivity
            // excluded so the link does not come back here.
            if (candidates.isEmpty()) {
                // Aday yok → sistem seçicisi (bu uygulamanın MainActivity'si hariç)
                val chooser = android.content.Intent.createChooser(viewIntent, "")
                chooser.putExtra(
                    android.content.Intent.EXTRA_EXCLUDE_COMPONENTS,
                    arrayOf<Parcelable>(ComponentName(reactContext, MainActivity::class.java)))
                chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(chooser)
                promise.resolve("chooser")
                return
            }

            // Yaygın tarayıcı hangisiyse onu, yoksa ilki.
            val preferred = candidates.firstOrNull { it == "com.android.chrome" }
                ?: candidates.firstOrNull { it == "org.mozilla.firefox" }
                ?: candidates.first()
            val intent = android.content.Intent(viewIntent).setPackage(preferred)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            android.util.Log.i("", "openUrl: $preferred${url.take(60)}")
            reactContext.startActivity(intent)
            promise.resolve(preferred)
        } catch (e: Exception) {
            promise.reject("OPEN_URL_FAILED", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    /** İndirilen dosyayı depodan siler (medya deposundaki kaydı da temizler). */
    @ReactMethod
    fun deleteFile(path: String, promise: Promise) {
        // The MediaStore row whose DATA column equals the path is deleted first, then the file
        // itself. The result is true if either deletion succeeded; for example, a removed media
        // row with the file already gone still gives true.
        try {
            // Önce dosyayı medya deposundan çıkar (galeriden de kaybolsun)
            var removed = false
            val collection = android.provider.MediaStore.Files.getContentUri("external")
            val projection = arrayOf("")
            val selection = "${android.provider.MediaStore.Files.FileColumns.DATA}=?"
            reactContext.contentResolver.query(
                collection, projection, selection, arrayOf(path), null
            )?.use { c ->
                if (c.moveToFirst()) {
                    // Only the first matching row is deleted.
                    val id = c.getLong(0)
                    val uri = android.content.ContentUris.withAppendedId(collection, id)
                    removed = reactContext.contentResolver.delete(uri, null, null) > 0
                }
            }
            // Yine de diskten de sil
            val f = File(path)
            // f.delete() is evaluated first, so the file is deleted even when the media row
            // removal already succeeded.
            if (f.exists()) removed = f.delete() || removed
            android.util.Log.i("", "deleteFile: $path deleted=$removed")
            promise.resolve(removed)
        } catch (e: Exception) {
            android.util.Log.e("", "deleteFile hatası: ${e.message}", e)
            promise.reject("DELETE_FAILED", "${e.javaClass.simpleName}: ${e.message}", e)
        }
    }

    /**
     * FileProvider.getUriForFile throws for files outside the provider's configured paths. The
     * callers catch this and reject.
     */
    private fun fileUri(file: File): android.net.Uri =
        androidx.core.content.FileProvider.getUriForFile(
            reactContext, "${reactContext.packageName}.fileprovider", file
        )

    /**
     * Suffixes are compared case-insensitively and the first matching branch wins.
     */
    private fun mimeOf(path: String): String = when {
        path.endsWith("", true) -> "video/mp4"
        path.endsWith("", true) -> ""
        path.endsWith(".mkv", true) -> "video/x-matroska"
        path.endsWith("", true) -> "audio/mpeg"
        path.endsWith("", true) -> "audio/mp4"
        path.endsWith(".opus", true) -> "audio/opus"
        path.endsWith(".jpg", true) || path.endsWith(".jpeg", true) -> "image/jpeg"
        path.endsWith(".png", true) -> "image/png"
        path.endsWith("", true) -> ""
        path.endsWith(".heic", true) -> "image/heic"
        else -> "*/*"
    }

    private val imageExts = setOf("jpg", "jpeg", "png", "", "heic", "avif")
    /**
     * A null extension is never in the set, so it yields false.
     */
    private fun isImageExt(ext: String?): Boolean =
        ext?.lowercase() in imageExts

    /** Resim uzantısına karşılık gelen dosya uzantısı; tanınmazsa jpg. */
    private fun imageExtOf(ext: String?): String = when (ext?.lowercase()) {
        "png" -> ".png"; "webp" -> ""; "heic" -> ".heic"; "avif" -> ".avif"
        else -> ".jpg"
    }

    // ─── İndirme ────────────────────────────────────────────────────────────

    @ReactMethod
    fun startDownload(downloadId: String, url: String, quality: String, outputPath: String, promise: Promise) {
        // Rejects an id that is still running. Otherwise the id is registered, any stale cancel
        // mark is cleared, and the promise resolves at once; the outcome arrives later through
        // events.
        if (activeIds.contains(downloadId)) {
            promise.reject("DUPLICATE", "Bu downloadID zaten aktif")
            return
        }
        activeIds.add(downloadId)
        cancelledIds.remove(downloadId)
        promise.resolve(true)

        // Each download gets its own thread, named after its id.
        Thread(Runnable {
            runDownload(downloadId, url, quality, outputPath)
        }, "" + downloadId).start()
    }

    /**
     * The foreground service is started before any work. The finally block always unregisters the
     * id and refreshes the service, which shuts down when no id remains. A failure after a cancel
     * request is treated as a cancellation, so no error event is sent.
     */
    private fun runDownload(id: String, url: String, quality: String, requestedPath: String) {
        // Ön planda çalışan servis aç: tüm indirmeler bitene kadar yaşasın.
        DownloadService.ensure(reactContext)
        DownloadService.update(reactContext, "", -1)
        try {
            downloadInternal(id, url, quality, requestedPath)
        } catch (e: YoutubeDL.CanceledException) {
            cancelCleanup(id)
        } catch (e: Throwable) {
            if (cancelledIds.contains(id)) cancelCleanup(id)
            else emitError(id, e.message ?: e.javaClass.simpleName)
        } finally {
            activeIds.remove(id)
            refreshDownloadService()
        }
    }

    /**
     * Steps run in order: wait for the engine, choose the folder, resolve Spotify, read metadata,
     * take the image shortcut or run yt-dlp, then locate, check and announce the file. Each
     * failure emits an error event and returns.
     */
    private fun downloadInternal(id: String, url: String, quality: String, requestedPath: String) {
        // Motor hazır mı?
        waitForEngine()
        engineError?.let { err ->
            emitError(id, err)
            return
        }

        // İstenen klasör yazılamıyorsa uygulama-içi downloads klasörüne düşülür.
        val target = resolveTargetFile(requestedPath)
        // Files go into the resolved target's folder. A target without a parent is used as the
        // folder itself.
        val outDir = target.parentFile ?: target

        // Spotify: şarkıyı çöz → YouTube'da ara, en iyi sesi indir.
        val isSpotify = isSpotifyUrl(url)
        // The track is resolved before the /track/ check, so an album or playlist link still costs
        // one page lookup before it is rejected.
        val track = if (isSpotify) resolveSpotify(url) else null
        if (isSpotify && track == null) {
            emitError(id, "Spotify şarkı bilgisi alınamadı. Link tek şarkı (track) olmalı.")
            return
        }
        if (isSpotify && !url.contains("/track/", true)) {
            emitError(id, "Albüm/çalma listesi desteklenmiyor — tek şarkı linki gönder.")
            return
        }
        val spotifyDisplay = track?.let { listOfNotNull(it.artist, it.title).joinToString(" - ") }
        // Spotify downloads search YouTube for "artist title"; every other URL is passed to yt-dlp
        // unchanged.
        val searchQuery = if (track != null)
            "ytsearch1:" + listOfNotNull(track.artist, track.title).joinToString(" ")
        else url

        // fetchMeta never throws; a failure shows up as errMsg, which the image check below
        // inspects.
        val meta = fetchMeta(searchQuery)
        // A cancel requested during the metadata lookup stops here, before any file is written.
        if (cancelledIds.contains(id)) {
            cancelCleanup(id)
            return
        }
        // A post counts as an image when the metadata says so or when yt-dlp failed with "no
        // video".
        val isImagePost = meta.isImage || meta.errMsg?.contains("no video", true) == true

        if (isImagePost) {
            // Resim: yt-dlp yerine sayfadaki resim adresinden DOĞRUDAN indir.
            val og = fetchOg(url)
            val imgUrl = og?.image
            if (og == null || imgUrl == null) {
                emitError(id, "Bu gönderi fotoğraf ama resim adresi alınamadı")
                return
            }
            val title = og.title ?: meta.title ?: "resim"
            // Direct image downloads always get the .jpg extension.
            val imageTarget = uniqueFile(outDir, title, quality, ".jpg")
            emitTitle(id, imageTarget.name) // başlık kartı hemen yazılsın
            if (downloadImageDirect(imgUrl, imageTarget)) {
                scanFile(imageTarget.absolutePath)
                emitComplete(id, imageTarget.absolutePath, og.title ?: imageTarget.nameWithoutExtension, "image")
            } else {
                emitError(id, "Resim indirilemedi (Instagram resmi engelledi)")
            }
            return
        }

        // Başlığı hemen bildir → başlık kartı beklemede kalmasın.
        val forcedExt = if (track != null) "" else if (meta.isImage) imageExtOf(meta.ext) else null
        val displayTitle = spotifyDisplay ?: meta.title?.let { sanitizeName(it) }
        // uniqueFile sanitizes the title again and adds a number if the name is taken.
        val newTarget = uniqueFile(outDir, displayTitle ?: target.nameWithoutExtension,
            quality, forcedExt)
        // Sent before yt-dlp starts, so JS can show the final file name early.
        emitTitle(id, newTarget.name)

        // --newline gives one progress line per update for the callback. --print
        // after_move:filepath prints the final path, which parseOutput extracts later.
        val request = YoutubeDLRequest(searchQuery).apply {
            addOption("--no-playlist")
            addOption("--restrict-filenames")
            addOption("--newline")
            addOption("--no-mtime")
            addOption("--progress")
            addOption("--no-simulate")
            // Son dosya yolu çıktıya yazdırılır
            addOption("--print", "after_move:filepath")
            // Hands yt-dlp the chosen target path. The file actually written can end up with
            // another extension, which resolveDownloadedFile accounts for.
            addOption("", newTarget.absolutePath)
            if (track != null) {
                // SPOTIFY → yalnız ses
                addOption("")
                addOption("--audio-format", "")
                addOption("--audio-quality", "0") // en iyi kalite
            } else {
                // These quality strings select the audio-only branch, both here and in uniqueFile.
                val isAudio = quality.lowercase() in setOf("", "audio", "audio-only")
                if (meta.isImage) {
                    addOption("", "")
                } else if (isAudio) {
                    addOption("")
                    addOption("--audio-format", "")
                    addOption("--audio-quality", "0") // En iyi ses kalitesi
                } else {
                    // "1080p" / "720" gibi yükseklik; rakam yoksa 1080
                    val h = quality.filter { it.isDigit() }.ifBlank { "1080" }
                    // The height limit h is built into each alternative of the format selector.
                    addOption("", "bv*[vcodec^=avc1][height<=" + h + "" + h + "" + h + "]/bv*[height<=" + h + "")
                    addOption("--merge-output-format", "")
                }
            }
        }

        // The download id is passed so destroyProcessById can stop this process. Each progress
        // line updates JS and the notification, with the percent clamped to 0..100. No events are
        // sent after a cancel request.
        val output = YoutubeDL.getInstance().execute(request, id) { progress, eta, line ->
            if (!cancelledIds.contains(id)) {
                emitProgress(id, progress, parseSpeedMiB(line), eta.toInt(), line)
                val pct = progress.toInt().coerceIn(0, 100)
                DownloadService.update(reactContext, "İndiriliyor… %$pct", pct)
            }
        }

        // Catches a cancel that arrived when yt-dlp returned without throwing.
        if (cancelledIds.contains(id)) {
            cancelCleanup(id)
            return
        }

        // Yazdırılan dosya yolunu kullan (yoksa hedefe düş)
        val parsed = parseOutput(output.out)
        val resultFile = resolveDownloadedFile(newTarget, parsed.second)

        // The error message carries the last 400 characters of yt-dlp's stderr.
        if (resultFile == null || !resultFile.exists()) {
            emitError(id, "Dosya oluşturulmadı. yt-dlp: ${output.err.takeLast(400).trim()}")
            return
        }
        // Files smaller than 1024 bytes are reported as errors rather than completed downloads.
        if (resultFile.length() < 1024) {
            emitError(id, "" + resultFile.length() + " byte)")
            return
        }

        scanFile(resultFile.absolutePath)
        // The title is taken from the Spotify display, then the metadata title, then the file
        // name.
        val finalTitle = spotifyDisplay ?: meta.title ?: resultFile.nameWithoutExtension
        // Spotify downloads are reported as audio. Otherwise the kind is image if the extension is
        // an image type, and video in all other cases.
        emitComplete(id, resultFile.absolutePath, finalTitle,
            if (track != null) "audio" else if (isImageExt(resultFile.extension)) "image" else "video")
    }

    /**
     * Called from runDownload's finally block after the id is removed. With no active ids the
     * service stops; otherwise the notification shows the count.
     */
    private fun refreshDownloadService() {
        try {
            val count = activeIds.size
            if (count <= 0) DownloadService.shutdown(reactContext)
            else DownloadService.update(reactContext, "$count indirme sürüyor…", -1)
        } catch (t: Throwable) {
            android.util.Log.w("", "bildirim güncellenemedi: ${t.message}")
        }
    }

    /** Motor init bitene kadar bekler (engineError ya da engineReady olana dek, en fazla 3 dk). */
    private fun waitForEngine() {
        // Polls every 250 ms, up to 180,000 ms (720 polls). On timeout it returns with neither
        // flag set, and the caller goes ahead anyway.
        var waited = 0
        while (!engineReady && engineError == null && waited < 180_000) {
            Thread.sleep(250)
            waited += 250
        }
    }

    /** Medya bilgisini (uzantı, başlık, fotoğraf mı) indirmeden okur.
     *  Çözülemezse hata mesajıyla döner. */
    private data class MediaMeta(
        val title: String?,
        val ext: String?,
        val isImage: Boolean,
        val errMsg: String? = null
    )
    /**
     * Makes a single yt-dlp print call. The last non-empty output line is split into fields:
     * extension first, a format value second, title third. Any throw becomes a MediaMeta holding
     * only the error message.
     */
    private fun fetchMeta(url: String): MediaMeta {
        return try {
            val req = YoutubeDLRequest(url).apply {
                addOption("--no-playlist")
                addOption("--print", "")
            }
            val out = YoutubeDL.getInstance().execute(req).out
            val last = out.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }
            val parts = last?.split(*charArrayOf()) ?: emptyList()
            val ext = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
            val format = parts.getOrNull(1)?.trim()
            MediaMeta(
                title = parts.getOrNull(2)?.takeIf { it.isNotBlank() },
                ext = ext,
                // Fotoğraf: uzantı resim ya da ikinci alan "none"
                isImage = isImageExt(ext) || format == "none"
            )
        } catch (t: Throwable) {
            MediaMeta(null, null, false, t.message)
        }
    }

    /** Sayfadan başlık (og:title) + resim + video (og:video) çeker. */
    private data class OgTags(val title: String?, val image: String?, val video: String?)

    /**
     * Reads the whole page as UTF-8 and extracts the title, image and video tags. Any exception
     * returns null.
     */
    private fun fetchOg(url: String): OgTags? {
        return try {
            val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)"
                )
                setRequestProperty("Accept-Language", "")
            }
            val html = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // The title is HTML-unescaped; the image and video values are not.
            OgTags(
                title = ogMetaContent(html, "og:title")?.let { unescapeHtml(it) },
                // Önce sayfa verisindeki tam çözünürlüklü resim, yoksa og:image.
                image = fullImageUrl(html) ?: ogMetaContent(html, "og:image"),
                video = ogMetaContent(html, "og:video")
            )
        } catch (e: Exception) {
            android.util.Log.w("", "fetchOg: ${e.message}")
            null
        }
    }

    /** `property="og:..."` meta etiketinin `content` değerini okur. */
    private fun ogMetaContent(html: String, property: String): String? {
        // Matches tags that put property before content. The capture stops at the first quote
        // character.
        val pattern = Regex(
            """<meta[^>]+property=["']$property["'][^>]*content=["']([^"']+)["']""",
            RegexOption.IGNORE_CASE
        )
        // Matches tags that put content before property.
        val patternRev = Regex(
            """<meta[^>]+content=["']([^"']+)["'][^>]*property=["']$property""" + "",
            RegexOption.IGNORE_CASE
        )
        // The property-first form is tried before the content-first form.
        return (pattern.find(html) ?: patternRev.find(html))?.groupValues?.get(1)
            ?.replace("", "&")?.trim()
    }

    /** Sayfa verisindeki `image_versions2` ilk adayının adresini çıkarır; yoksa null. */
    private fun fullImageUrl(html: String): String? {
        // Looks for this literal JSON text in the page. The address runs from the end of the
        // marker to the next double quote.
        val marker = "\"image_versions2\":{\"candidates\":[{\"url\":\""
        val start = html.indexOf(marker)
        if (start < 0) return null
        val from = start + marker.length
        val end = html.indexOf('"', from)
        if (end <= from) return null
        // JSON-escaped slashes and several other escape sequences are turned back into plain
        // characters.
        return html.substring(from, end)
            .replace("\\/", "/").replace("", "").replace("", "&").replace("", "%").replace("", "=")
    }

    /**
     * Named entities are replaced first, then hexadecimal and decimal numeric references through
     * Character.toChars. A reference whose number does not parse becomes empty.
     */
    private fun unescapeHtml(s: String): String {
        return s.replace("&quot;", "\"")
            .replace("&#039;", "'").replace("&apos;", "'")
            .replace("", "<").replace("", ">").replace("", "&")
            .replace(Regex("")) { m ->
                m.groupValues[1].toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: ""
            }
            .replace(Regex("")) { m ->
                m.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) } ?: ""
            }
            .trim()
    }

    /** Resmi doğrudan HTTP ile indirir; 1 KB'tan büyük dosya oluştuysa true. */
    private fun downloadImageDirect(imgUrl: String, outFile: File): Boolean {
        // Returns true only if the written file exceeds 1024 bytes. Any network or I/O exception
        // gives false.
        return try {
            val conn = (java.net.URL(imgUrl).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
            }
            conn.inputStream.use { inp ->
                java.io.FileOutputStream(outFile).use { out -> inp.copyTo(out) }
            }
            outFile.exists() && outFile.length() > 1024
        } catch (e: Exception) {
            android.util.Log.w("", "downloadImage: ${e.message}")
            false
        }
    }

    // ─── Spotify çözümleme ───────────────────────────────────────────────
    // Yol: şarkı ADINI Spotify sayfasından al → YouTube'da ara → yt-dlp
    // YouTube'dan indirsin.

    private data class SpotifyTrack(val title: String, val artist: String?, val image: String?)

    /**
     * Lowercased substring checks, so the host may appear anywhere in the string.
     */
    private fun isSpotifyUrl(url: String): Boolean {
        val l = url.lowercase()
        return l.contains("open.spotify.com") || l.contains("spotify.link") || l.contains("spotify.app.link")
    }

    /**
     * The query string is dropped first. The page is fetched with two user agents in turn, and the
     * first with a non-blank og:title wins. The artist is the first field of og:description when
     * it is non-empty and under 80 characters. The oEmbed fallback gives a title and thumbnail but
     * no artist. Null only when everything fails.
     */
    private fun resolveSpotify(url: String): SpotifyTrack? {
        val clean = url.substringBefore('?')
        // 1) Sayfa OG meta — iki UA sırayla denenir.
        for (ua in listOf(
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0 Safari/537.36"
        )) {
            try {
                val conn = (java.net.URL(clean).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Accept-Language", "")
                }
                val html = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val title = spotifyMetaContent(html, "og:title")?.let { unescapeHtml(it) }
                val desc = spotifyMetaContent(html, "og:description")?.let { unescapeHtml(it) } ?: ""
                // An overlong first field is treated as no artist, so only the title is searched.
                val artist = desc.split(*charArrayOf()).firstOrNull()?.trim()
                    ?.takeIf { it.isNotEmpty() && it.length < 80 }
                val img = spotifyMetaContent(html, "og:image")
                // A page without og:title moves on to the next user agent, and then to oEmbed.
                if (!title.isNullOrBlank()) return SpotifyTrack(title, artist, img)
            } catch (e: Exception) { android.util.Log.w("", "page(${ua.take(20)}): ${e.message}") }
        }
        // 2) oEmbed yedek
        try {
            // The cleaned URL is percent-encoded as the url parameter of the oEmbed endpoint.
            val enc = java.net.URLEncoder.encode(clean, "UTF-8")
            val conn = (java.net.URL("https://open.spotify.com/oembed?url=$enc").openConnection()
                as java.net.HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 15_000
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            val json = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // optString returns an empty string for a missing key, which the blank check rejects,
            // so the method returns null.
            val title = org.json.JSONObject(json).optString("title")
            if (!title.isNullOrBlank())
                return SpotifyTrack(title, null, org.json.JSONObject(json).optString("thumbnail_url").takeIf { it.isNotBlank() })
        } catch (e: Exception) { android.util.Log.w("", "oembed: ${e.message}") }
        return null
    }

    /**
     * Same two tag orders as ogMetaContent, used for Spotify pages.
     */
    private fun spotifyMetaContent(html: String, property: String): String? {
        val p1 = Regex("""<meta[^>]+property=["']$property["'][^>]*content=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
        val p2 = Regex("""<meta[^>]+content=["']([^"']+)["'][^>]*property=["']$property""" + "", RegexOption.IGNORE_CASE)
        return (p1.find(html) ?: p2.find(html))?.groupValues?.get(1)?.replace("", "&")?.trim()
    }

    /** Başlığı indirmeden okur; hata olursa null döner. */
    private fun fetchTitle(url: String): String? {
        // Returns the last non-empty output line, or null when yt-dlp throws.
        return try {
            val req = YoutubeDLRequest(url).apply {
                addOption("--no-playlist")
                addOption("--print", "%(title)s")
            }
            YoutubeDL.getInstance().execute(req).out
                .lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }
        } catch (t: Throwable) {
            null
        }
    }

    /** Aynı isimde dosya varsa (2), (3)... ekleyerek benzersiz hedef üretir. */
    private fun uniqueFile(dir: File, rawTitle: String, quality: String, forcedExt: String? = null): File {
        // forcedExt verilmediyse uzantı kaliteye göre seçilir.
        val ext = forcedExt ?: if (quality.lowercase() in setOf("", "audio", "audio-only")) "" else ""
        // A title that sanitizes to blank becomes "resim" when an extension is forced, and "video"
        // otherwise.
        val base = sanitizeName(rawTitle).ifBlank { if (forcedExt != null) "resim" else "video" }
        var target = File(dir, "$base$ext")
        var n = 2
        // Example: if "Song.mp4" exists, "Song (2).mp4" is tried, then "Song (3).mp4", until a
        // free name is found.
        while (target.exists()) {
            target = File(dir, "$base ($n)$ext")
            n++
        }
        return target
    }

    /**
     * Collapses unwanted characters and patterns, trims, and caps the result at 80 characters.
     * Example: a 100-character title keeps its first 80, trimmed again.
     */
    private fun sanitizeName(raw: String): String {
        var s = raw.replace(Regex(""), " ")
        s = s.replace(Regex(""), " ").trim().trimEnd(*charArrayOf())
        s = s.replace(Regex("", RegexOption.IGNORE_CASE), "").trim()
        // En fazla 80 karakter
        if (s.length > 80) s = s.substring(0, 80).trim()
        return s
    }

    /**
     * Clears both marks, so the id can be started again.
     */
    private fun cancelCleanup(id: String) {
        cancelledIds.remove(id)
        activeIds.remove(id)
    }

    /**
     * Marks the id cancelled and tries to kill its process. If nothing was killed, the id is
     * unregistered right away; otherwise runDownload's finally block does it. Resolves with
     * whether a process was killed.
     */
    @ReactMethod
    fun cancelDownload(downloadId: String, promise: Promise) {
        cancelledIds.add(downloadId)
        val killed = try {
            YoutubeDL.getInstance().destroyProcessById(downloadId)
        } catch (t: Throwable) {
            false
        }
        if (!killed) activeIds.remove(downloadId)
        promise.resolve(killed)
    }

    /**
     * Every active id is marked cancelled, its process is killed if possible, and it is
     * unregistered. Download threads still running then take the cancel path. Resolves null.
     */
    @ReactMethod
    fun resetPendingDownloads(promise: Promise) {
        for (id in activeIds.toList()) {
            cancelledIds.add(id)
            try {
                YoutubeDL.getInstance().destroyProcessById(id)
            } catch (t: Throwable) { }
            activeIds.remove(id)
        }
        promise.resolve(null)
    }

    /**
     * Falls back to "bundled" when the engine returns null or the call throws.
     */
    @ReactMethod
    fun getYtdlpVersion(promise: Promise) {
        val v = try {
            YoutubeDL.version(reactContext) ?: "bundled"
        } catch (t: Throwable) {
            "bundled"
        }
        promise.resolve(v)
    }

    /**
     * Resolves the same directory choice effectiveDir makes for downloads.
     */
    @ReactMethod
    fun getEffectiveDirectory(promise: Promise) {
        try {
            promise.resolve(effectiveDir().absolutePath)
        } catch (e: Exception) {
            promise.reject("EFFECTIVE_DIR", e.message, e)
        }
    }

    /**
     * Relative paths are rooted at /storage/emulated/0/; for example "Music" becomes
     * /storage/emulated/0/Music. The folder is created and probed with a test file before it is
     * saved under KEY_OUT_DIR, which effectiveDir checks first.
     */
    @ReactMethod
    fun setDownloadDir(path: String, promise: Promise) {
        try {
            var p = path.trim().trimEnd(*charArrayOf())
            if (p.isBlank()) { promise.reject("DIR", ""); return }
            // Göreli yol /storage/emulated/0/ altına çözülür
            if (!p.startsWith("/")) p = "/storage/emulated/0/" + p.trimStart(*charArrayOf())
            val dir = File(p)
            // exists is checked again because mkdirs also returns false when the folder appeared
            // in the meantime.
            if (!dir.exists() && !dir.mkdirs()) {
                if (!dir.exists()) {
                    promise.reject("DIR", "Klasör oluşturulamadı: $p")
                    return
                }
            }
            // A folder that exists but rejects the probe file is refused.
            if (!isWritable(dir)) {
                promise.reject(
                    "DIR",
                    "" + p + "\n\nAndroid yalnızca Download ve alt klasörlerine izin veriyor."
                )
                return
            }
            reactContext.getSharedPreferences("", android.content.Context.MODE_PRIVATE)
                .edit().putString(KEY_OUT_DIR, p).apply()
            android.util.Log.i("", "kayıt yeri: $p")
            promise.resolve(p)
        } catch (e: Exception) {
            promise.reject("DIR", e.message ?: "Klasör değiştirilemedi", e)
        }
    }

    /**
     * Shows no picker; it resolves the same path as getEffectiveDirectory, with a different error
     * code.
     */
    @ReactMethod
    fun selectDownloadDirectory(promise: Promise) {
        // JS'e etkin kayıt yolunu döndür.
        try {
            promise.resolve(effectiveDir().absolutePath)
        } catch (e: Exception) {
            promise.reject("SELECT_DIR", e.message, e)
        }
    }

    /**
     * Read errors resolve the default folder rather than rejecting.
     */
    @ReactMethod
    fun getSavedDirectory(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("", android.content.Context.MODE_PRIVATE)
            val saved = prefs.getString(KEY_SAVE_DIR, DEFAULT_DIR) ?: DEFAULT_DIR
            promise.resolve(saved)
        } catch (e: Exception) {
            promise.resolve(DEFAULT_DIR)
        }
    }

    /**
     * The string is stored as given, without checks. savedDir later treats it as a file path.
     */
    @ReactMethod
    fun setSavedDirectory(uri: String, promise: Promise) {
        try {
            reactContext.getSharedPreferences("", android.content.Context.MODE_PRIVATE)
                .edit().putString(KEY_SAVE_DIR, uri).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SET_DIR", e.message, e)
        }
    }

    // Seçili kayıt klasörü (varsayılan Download)
    private fun savedDir(): File {
        // Falls back to DEFAULT_DIR when nothing is stored.
        val prefs = reactContext.getSharedPreferences("", android.content.Context.MODE_PRIVATE)
        return File(prefs.getString(KEY_SAVE_DIR, DEFAULT_DIR) ?: DEFAULT_DIR)
    }

    // Uygulamaya özel dış dizin (depolama izni gerekmez); yoksa dahili filesDir.
    private fun appDownloadsDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, in which case
        // internal filesDir is used.
        val ext = reactContext.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
        return File(ext ?: reactContext.filesDir, "downloads")
    }

    // Etkin indirme dizini: kullanıcının belirlediği çıktı dizini yazılabiliyorsa o;
    // değilse seçili kayıt klasörü altındaki downloads, o da olmazsa uygulama-içi dizin.
    private fun effectiveDir(): File {
        // Order: the custom folder from setDownloadDir if it is writable, then a downloads folder
        // under the saved directory, then the app's own downloads folder. Example: with nothing
        // set and a writable default, the result is /storage/emulated/0/Download/downloads.
        val prefs = reactContext.getSharedPreferences("", android.content.Context.MODE_PRIVATE)
        val sel = prefs.getString(KEY_OUT_DIR, null)
        if (!sel.isNullOrBlank()) {
            val d = File(sel)
            d.mkdirs()
            if (isWritable(d)) return d
            else android.util.Log.w("", "özel klasör yazılamıyor, varsayılana dönülüyor: $sel")
        }
        val def = File(savedDir(), "downloads")
        if (isWritable(def)) return def
        return appDownloadsDir().also { it.mkdirs() }
    }

    // İstenen dosyanın klasörü yazılabiliyorsa onu kullan;
    // değilse uygulama-içi downloads altına, aynı adla yeniden kur.
    private fun resolveTargetFile(requestedPath: String): File {
        // If the requested folder cannot be written, the same file name is placed in the app's
        // downloads folder.
        val requested = File(requestedPath)
        val parent = requested.parentFile
        if (parent != null && isWritable(parent)) return requested
        return File(appDownloadsDir(), requested.name).also { appDownloadsDir().mkdirs() }
    }

    /**
     * Creates the folder as a side effect. It counts as writable only if a timestamped probe file
     * can be created; the probe is deleted right away. Any exception gives false.
     */
    private fun isWritable(dir: File): Boolean {
        return try {
            if (!dir.exists()) dir.mkdirs()
            val probe = File(dir, ".probe_${System.currentTimeMillis()}")
            val created = probe.createNewFile()
            probe.delete()
            created
        } catch (_: Throwable) {
            false
        }
    }

    // ─── Yardımcılar ────────────────────────────────────────────────────

    private fun resolveDownloadedFile(target: File, printedPath: String?): File? {
        // Checks the printed path first, then the planned target, then the newest file in the same
        // folder with the same base name. Example: target "a.mp4" when yt-dlp wrote "a.mkv" finds
        // "a.mkv".
        if (!printedPath.isNullOrBlank()) {
            val printed = File(printedPath.trim())
            if (printed.exists()) return printed
        }
        if (target.exists()) return target
        val base = target.nameWithoutExtension
        val parent = target.parentFile ?: return null
        return parent.listFiles()
            ?.filter { it.isFile && it.nameWithoutExtension == base }
            ?.maxByOrNull { it.lastModified() }
    }

    /**
     * Çıktı satırlarından son "/" ile başlayan satırı (yazdırılan dosya yolu)
     * ve son diğer satırı ayıklar: (diğer, yol).
     */
    private fun parseOutput(out: String): Pair<String?, String?> {
        // Lines starting with "[" and lines containing the marker are dropped before picking. The
        // pair is (last other line, last line starting with "/").
        val lines = out.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("[") && !it.contains("") }
        val printedPath = lines.lastOrNull { it.startsWith("/") }
        val other = lines.lastOrNull { !it.startsWith("/") }
        return other to printedPath
    }

    /** İlerleme satırındaki hızı MiB/sn olarak döner. */
    private fun parseSpeedMiB(line: String): Float? {
        // Group 1 is the number and group 2 the unit. One unit is divided by 1024, another
        // multiplied by 1024, and any other is returned unchanged.
        val m = Regex("").find(line) ?: return null
        val n = m.groupValues[1].toFloatOrNull() ?: return null
        val unit = m.groupValues[2]
        if (unit == "") return n / 1024f
        if (unit == "") return n * 1024f
        return n
    }

    // ─── Event emitter'ları ──────────────

    private fun emitJsEvent(name: String, params: WritableMap) {
        // Exceptions from getJSModule or emit are swallowed, so events sent while JS is
        // unavailable are lost.
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(name, params)
        } catch (e: Exception) {
            // JS hazır değilse sessizce düş
        }
    }

    /**
     * Speed is omitted when null, and the ETA only when it is positive. The raw line is cut to 200
     * characters.
     */
    private fun emitProgress(id: String, pct: Float, speed: Float?, eta: Int?, raw: String) {
        val p = Arguments.createMap().apply {
            putString("downloadId", id)
            putDouble("progressPercent", pct.toDouble())
            if (speed != null) putDouble("", speed.toDouble())
            if (eta != null && eta > 0) putInt("etaSeconds", eta)
            putString("currentLine", raw.take(200))
        }
        emitJsEvent("yt-dlp-progress", p)
    }

    /**
     * Drops everything after the last dot. Example: "Song (2).mp4" gives "Song (2)".
     */
    private fun emitTitle(id: String, fileName: String) {
        val p = Arguments.createMap().apply {
            putString("downloadId", id)
            putString("title", fileName.substringBeforeLast('.'))
        }
        emitJsEvent("", p)
    }

    /**
     * Besides the JS event, a notification is posted with the title cut to 120 characters.
     */
    private fun emitComplete(id: String, path: String, title: String, kind: String = "video") {
        val p = Arguments.createMap().apply {
            putString("downloadId", id)
            putString("filePath", path)
            putString("title", title)
            putString("kind", kind) // "audio" | "video" | "image"
        }
        emitJsEvent("yt-dlp-complete", p)
        // Arka plan bildirimi: uygulama görünür değilken de sonucu bildir
        DownloadService.notifyFinished(reactContext, title.take(120), false)
    }

    /**
     * The notification is flagged as an error, with the message cut to 120 characters.
     */
    private fun emitError(id: String, error: String) {
        val p = Arguments.createMap().apply {
            putString("downloadId", id)
            putString("error", error)
        }
        emitJsEvent("", p)
        // Arka plan bildirimi: hatayı bildir
        DownloadService.notifyFinished(reactContext, error.take(120), true)
    }

    // Yeni dosyayı MediaScanner'a tanıt ki Dosyalar/galeri uygulaması hemen görsün
    private fun scanFile(path: String) {
        // Only recognized suffixes are scanned; other files are skipped. No completion callback is
        // passed.
        try {
            val mime = when {
                path.endsWith("", true) -> "video/mp4"
                path.endsWith("", true) -> ""
                path.endsWith("", true) || path.endsWith("", true) -> "audio/mpeg"
                path.endsWith(".jpg", true) || path.endsWith(".jpeg", true) -> "image/jpeg"
                path.endsWith(".png", true) -> "image/png"
                path.endsWith("", true) -> ""
                path.endsWith(".heic", true) -> "image/heic"
                else -> null
            }
            if (mime != null) {
                android.media.MediaScannerConnection.scanFile(
                    reactContext, arrayOf(path), arrayOf(mime), null
                )
            }
        } catch (_: Exception) {
        }
    }
}
