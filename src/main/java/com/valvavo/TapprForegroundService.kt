/*
 * Keeps the app running as a foreground service behind a minimal, silent notification, while a
 * partial wake lock keeps the CPU awake. Each start command ensures the channel exists, takes the
 * lock if it is not already held and promotes the service to the foreground. onDestroy releases
 * the lock and removes the notification. Binding is not supported.
 */
package com.valvavo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Silent foreground service that also holds a partial wake lock while running.
 */
class TapprForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "tappr_quiet"
        private const val NOTIFICATION_ID = 1
    }

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, passing a null
     * intent, which this method never reads.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        acquireWakeLock()
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_orb_shape)
            .setContentTitle("heytappr")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setShowWhen(false)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Background",
                NotificationManager.IMPORTANCE_MIN,
            )
            channel.setShowBadge(false)
            manager?.createNotificationChannel(channel)
            // Also removes any channel registered under the id tappr_assistant, so only the quiet
            // channel remains.
            manager?.deleteNotificationChannel("tappr_assistant")
        }
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tappr::AssistantWakeLock")
            // Not reference counted, so the single release in onDestroy frees the lock however
            // many times acquire was reached.
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
        } catch (_: Exception) {
            // Wake lock is best-effort.
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Exception) {
            // ignore
        }
        wakeLock = null
        stopForeground(true)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
