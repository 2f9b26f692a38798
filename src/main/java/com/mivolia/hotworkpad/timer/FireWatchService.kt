/*
 * Keeps a fire-watch countdown alive in a foreground notification. The companion's start passes
 * the permit number and end time as intent extras. onStartCommand copies them into fields, posts
 * the notification as the foreground one and schedules a single runnable for the end time. That
 * runnable reposts under the same id, and since the clock has then passed, the notification
 * switches to its completion text. stop, or the system destroying the service, cancels the pending
 * runnable.
 */
package com.mivolia.hotworkpad.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mivolia.hotworkpad.MainActivity
import com.mivolia.hotworkpad.R

/**
 * Foreground service that keeps the fire-watch clock in the notification shade: the permit number,
 * a countdown to the watch's end, then "Fire watch complete". Tapping it opens the app.
 */
class FireWatchService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var number = ""
    private var endsAt = 0L
    /**
     * Reposting under the same notification id replaces the countdown rather than adding a second
     * notification.
     */
    private val complete = Runnable { notifications().notify(NOTIFICATION_ID, notification()) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        number = intent?.getStringExtra(EXTRA_NUMBER).orEmpty()
        // A missing extra leaves endsAt at 0, which counts as already past: the notification
        // starts out complete and the runnable fires at once.
        endsAt = intent?.getLongExtra(EXTRA_ENDS_AT, 0L) ?: 0L
        notifications().createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_fire_watch), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = getString(R.string.channel_fire_watch_desc) }
        )
        // A service started through startForegroundService must call startForeground promptly.
        // Doing it on every command also refreshes the title and clock when a new permit starts a
        // watch.
        startForeground(NOTIFICATION_ID, notification())
        handler.removeCallbacks(complete)
        // Removing first lets a repeated start replace the old timer. Example: endsAt ten minutes
        // ahead gives a delay of 600000 ms, and a past endsAt is clamped to 0.
        handler.postDelayed(complete, (endsAt - System.currentTimeMillis()).coerceAtLeast(0L))
        // If the process is killed, the system does not restart the service, so the notification
        // ends with it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(complete)
        super.onDestroy()
    }

    private fun notifications() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /** Counts down to [endsAt] until it has passed, then says the watch is complete. */
    private fun notification(): Notification {
        val running = System.currentTimeMillis() < endsAt
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // When and a counting-down chronometer let the system tick the clock itself, so nothing
        // reposts each second. setOnlyAlertOnce keeps the completion repost from alerting again.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle("Fire watch · $number")
            .setContentText(if (running) "Watch the area until the clock runs out." else "Fire watch complete.")
            .setWhen(endsAt)
            .setShowWhen(running)
            .setUsesChronometer(running)
            .setChronometerCountDown(running)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CHANNEL = "fire_watch"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_ENDS_AT = "endsAt"

        /** [permitId] is the caller's; the notification shows [number] and opens the app. */
        fun start(context: Context, permitId: String, number: String, endsAt: Long) {
            val intent = Intent(context, FireWatchService::class.java)
                .putExtra(EXTRA_NUMBER, number)
                .putExtra(EXTRA_ENDS_AT, endsAt)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FireWatchService::class.java))
        }
    }
}
