package com.drasavik

import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Başka uygulamalardan gelen paylaşım (ACTION_SEND) ve ACTION_VIEW Intent'lerinden
 * desteklenen platform linklerini çıkarır; bekleyen link olarak saklar ve emitter
 * varsa ona iletir. Alakasız metinler yok sayılır.
 */
object ShareIntentHandler {
    private const val TAG = "YtDlpShare"
    /**
     * Takes the first http(s) URL up to the next whitespace character.
     */
    private val urlRegex = Regex("""https?://[^\s]+""")

    @Volatile private var pending: SharedLink? = null
    private var emitter: ((SharedLink) -> Unit)? = null

    data class SharedLink(val url: String, val action: String) // action: "send" | "view"

    /** Yeni linklerin iletileceği dinleyiciyi ayarlar. */
    fun setEmitter(fn: (SharedLink) -> Unit) {
        emitter = fn
    }

    /**
     * Yalnızca ACTION_SEND (metin paylaşımı) ya da ACTION_VIEW gelince çalışır.
     */
    fun handleIntent(intent: Intent?) {
        intent ?: return
        val action = intent.action
        val url: String? = when (action) {
            Intent.ACTION_SEND -> {
                val type = intent.type ?: ""
                if (!type.startsWith("text/")) {
                    // Non-text shares such as images are ignored, and nothing is stored.
                    Log.i(TAG, "handleIntent: text değil ($type)"); return
                }
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?: intent.getStringExtra(Intent.EXTRA_SUBJECT)
                    ?: return
                urlRegex.find(text)?.value?.trim()?.trimEnd('.', ',', ')', '"', '\'')
            }
            // A VIEW intent uses its data URI as is, without the regex or punctuation trimming.
            Intent.ACTION_VIEW -> intent.data?.toString()
            else -> {
                Log.i(TAG, "handleIntent: atlandı (action=$action)"); return
            }
        }
        if (url == null) return

        // Instagram / Spotify linklerinde query parametrelerini at, sadece kökü al.
        val cleaned = run {
            val lower = url.lowercase()
            if (lower.contains("instagram.com") || lower.contains("open.spotify.com") || lower.contains("spotify.link")) {
                url.substringBefore('?')
            } else url
        }
        if (!isSupported(cleaned)) {
            Log.i(TAG, "handleIntent: desteklenmeyen link $cleaned"); return
        }
        val shared = SharedLink(cleaned, if (action == Intent.ACTION_VIEW) "view" else "send")
        // The link is stored even when an emitter exists, so consumePending() can still return it
        // later.
        pending = shared
        val currentEmitter = emitter
        if (currentEmitter != null) {
            Log.i(TAG, "handleIntent: event ile iletiliyor (${shared.action}) $cleaned")
            currentEmitter(shared)
        } else {
            Log.i(TAG, "handleIntent: kuyruğa alındı (${shared.action}) $cleaned")
        }
    }

    /** Bekleyen linki bir kez döner ve ardından temizler. */
    fun consumePending(): SharedLink? {
        // The link is returned once, and a second call returns null until another link arrives.
        return pending.also {
            Log.i(TAG, "consumePending: ${it?.action} ${it?.url}")
            pending = null
        }
    }

    /** Bekleyen linki temizle. */
    fun clearPending() {
        if (pending != null) Log.i(TAG, "clearPending: ${pending?.url}")
        pending = null
    }

    private fun isSupported(url: String): Boolean {
        // The URL's host must be one of these names or end with a dot and one of them.
        val u = "." + (Uri.parse(url).host ?: "").lowercase()
        return u.endsWith(".youtube.com") || u.endsWith(".youtu.be") ||
               u.endsWith(".x.com") || u.endsWith(".twitter.com") ||
               u.endsWith(".instagram.com") ||
               u.endsWith(".open.spotify.com") || u.endsWith(".spotify.link") || u.endsWith(".spotify.app.link") ||
               u.endsWith(".facebook.com") || u.endsWith(".fb.watch") || u.endsWith(".fb.me")
    }
}
