/*
 * Runs a foreground service that keeps one ongoing progress notification up while downloads run,
 * and posts separate dismissible notifications when they end. Callers drive it through the
 * companion object. ensure starts the service once, guarded by the shared started flag. update
 * calls ensure and then reposts the progress notification under NOTIF_ID. shutdown clears the flag
 * and stops the service. onStartCommand puts a placeholder notification under that same id into
 * the foreground, so later update calls replace it in place.
 */
package com.drasavik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Atlas İndirici ön plan servisi: indirme sürerken ilerleme bildirimini gösterir ve
 * tamamlanan/başarısız indirmeler için ayrı bildirimler yayınlar.
 */
class DownloadService : Service() {

  /**
   * Returning null means clients can only start this service, never bind to it.
   */
  override fun onBind(intent: Intent?): IBinder? = null
  /**
   * Both channels must exist before onStartCommand builds the first notification, since on API 26+
   * a notification posted to a missing channel is not shown.
   */
  override fun onCreate() { super.onCreate(); ensureChannels(this) }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Zorunlu startForeground çağrısı için sessiz başlangıç bildirimi; ilerleme update() ile
    // aynı bildirim üzerinde güncelleniyor.
    val notif = build(this, "İndirme hazırlanıyor…", -1)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From API 29 the data-sync foreground type is passed explicitly to match the service's
        // declared type.
        ServiceCompat.startForeground(this, NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(NOTIF_ID, notif)
      }
    } catch (e: Throwable) {
      // Ön plana geçilemezse servis durduruluyor.
      Log.w("YtDlpService", "startForeground hatası: ${e.message}")
      stopSelf()
    }
    // START_STICKY lets the system recreate the service with a null intent after killing it;
    // onStartCommand ignores the intent, so that restart takes the same path.
    return Service.START_STICKY
  }

  override fun onDestroy() {
    // Clearing the flag lets the next ensure or update start the service again, whether it stopped
    // through shutdown or through the system.
    started = false
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "atlas_downloads"
    private const val CHANNEL_DONE = "atlas_done"
    /**
     * startForeground and update share this id, so progress updates overwrite the foreground
     * notification rather than adding new ones.
     */
    private const val NOTIF_ID = 4211

    // Servisin başlatılıp başlatılmadığı; ensure() tekrar tekrar başlatmasın diye tutuluyor.
    @Volatile private var started = false

    /** Servis henüz başlatılmadıysa ön plan servisi olarak başlatır; tekrar çağrılması güvenli. */
    fun ensure(context: Context) {
      if (started) return
      started = true
      try {
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onStartCommand does with its placeholder notification.
        ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
      } catch (e: Throwable) {
        started = false   // başlatma başarısız oldu → sonraki çağrı yeniden deneyebilsin
        Log.w("YtDlpService", "servis başlatılamadı: ${e.message}")
      }
    }

    /** Servisi ayakta tutar ve kalıcı ilerleme bildirimini günceller. */
    fun update(context: Context, text: String, percent: Int) {
      ensure(context)
      val nm = context.getSystemService(NotificationManager::class.java) ?: return
      try { nm.notify(NOTIF_ID, build(context, text, percent)) }
      catch (e: Throwable) { Log.w("YtDlpService", "bildirim güncellenemedi: ${e.message}") }
    }

    /** Servisi durdurur. */
    fun shutdown(context: Context) {
      started = false
      try { context.stopService(Intent(context, DownloadService::class.java)) } catch (_: Throwable) {}
    }

    /** Tamamlanan ya da başarısız olan bir indirme için ayrı bir bildirim gösterir. */
    fun notifyFinished(context: Context, text: String, failed: Boolean = false) {
      val nm = context.getSystemService(NotificationManager::class.java) ?: return
      try {
        val n = NotificationCompat.Builder(context, CHANNEL_DONE)
          .setSmallIcon(if (failed) android.R.drawable.stat_notify_error else android.R.drawable.stat_sys_download_done)
          .setContentTitle(if (failed) "İndirme başarısız" else "İndirme tamamlandı")
          .setContentText(text)
          .setAutoCancel(true)
          .setContentIntent(openApp(context))
          .build()
        // The id is the current time modulo 100000 plus 1000, so it falls in 1000..100999. For
        // example, at 123456789 ms the id is 56789 + 1000 = 57789. Calls made at different
        // milliseconds within a 100-second cycle therefore stack rather than replace each other.
        nm.notify((System.currentTimeMillis() % 100000).toInt() + 1000, n)
      } catch (_: Throwable) {}
    }

    private fun openApp(context: Context): PendingIntent {
      val open = Intent(context, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      )
      // Request code 0 and an equal intent make every notification share one PendingIntent.
      // FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE is required when targeting API 31+.
      return PendingIntent.getActivity(
        context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    /**
     * Builds the silent, ongoing, low-priority progress notification. FOREGROUND_SERVICE_IMMEDIATE
     * asks the system to show it at once instead of deferring it as Android 12+ may do.
     */
    private fun build(context: Context, text: String, percent: Int): Notification {
      val b = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Atlas İndirici")
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setContentIntent(openApp(context))
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      // A percent of 0..100 gives a determinate bar, so 42 fills 42 of 100. Any other value, such
      // as the -1 from onStartCommand, gives an indeterminate bar.
      if (percent in 0..100) b.setProgress(100, percent, false) else b.setProgress(0, 0, true)
      return b.build()
    }

    private fun ensureChannels(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return   // API < 26 bildirim kanallarını desteklemiyor
      val nm = context.getSystemService(NotificationManager::class.java) ?: return
      // Each channel is created only when absent, so repeated service creation leaves existing
      // channels untouched.
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "İndirme durumu", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
      }
      if (nm.getNotificationChannel(CHANNEL_DONE) == null) {
        nm.createNotificationChannel(NotificationChannel(CHANNEL_DONE, "İndirme bildirimleri", NotificationManager.IMPORTANCE_DEFAULT))
      }
    }
  }
}
