/*
 * Keeps a long task running through a foreground service. start() sends an intent carrying a title
 * and text. onStartCommand then ensures the notification channel, promotes the service with an
 * ongoing notification and takes a partial wake lock. update() rewrites that notification under
 * the same ID. stop() stops the service, releases the wake lock and can post a separate completion
 * notification. The wake lock lives in one companion-level field behind synchronized acquire and
 * release, so the service instance and the static stop() share it.
 */
package com.qualatec.road_detection.background

import compat.CompatHelper
import service.ForegroundServiceHelper
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.qualatec.road_detection.MainActivity
import com.qualatec.road_detection.R
import notification.NotificationBuilder

/**
 * 前台服务 + 任务完成通知。
 *
 * 本服务不直接持有业务对象；它只是负责：
 *   - 以一条常驻通知调用 startForeground
 *   - 拿到 PARTIAL_WAKE_LOCK 防止 CPU 休眠
 *   - 任务结束时发一条"完成"通知
 */
class TaskKeepAliveService : Service() {

    /**
     * Binding is not offered; callers drive the service only through start, update and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra falls back to DEFAULT_TITLE and an empty text.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: DEFAULT_TITLE
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
        // From Android O onward the channel must exist before the notification is posted.
        ensureChannel(this)

        val notification = buildNotification(this, title, text)
        // A failure to enter the foreground is only logged, and execution still goes on to take
        // the wake lock.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceHelper.startForegroundCompat(this, notification)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed", e)
        }

        acquireWakeLock(this)
        Log.i(TAG, "keep-alive started: $title")
        // With START_NOT_STICKY, the system does not recreate the service by itself after the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // This covers stops that do not go through stop(). A second release is harmless because
        // the field is already null.
        releaseWakeLock()
        Log.i(TAG, "keep-alive destroyed")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "TaskKeepAlive"
        private const val CHANNEL_ID = "task_keep_alive"
        private const val NOTIFICATION_ID = 4201
        private const val RESULT_NOTIFICATION_ID = 4202
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"

        /** wake lock 超时（4h），超过此值自动 release */
        private const val WAKE_LOCK_TIMEOUT_MS = 4 * 60 * 60 * 1000L

        const val DEFAULT_TITLE = "任务进行中"

        /**
         * Holds null when no lock is owned. Writes happen only inside the synchronized acquire and
         * release.
         */
        @Volatile private var wakeLock: PowerManager.WakeLock? = null

        fun start(context: Context, title: String, text: String) {
            val intent = Intent(context, TaskKeepAliveService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
            try {
                // Any refusal to start is only logged, so the caller gets no failure signal.
                CompatHelper.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "startForegroundService failed", e)
            }
        }

        /**
         * 停掉前台服务并释放 wake lock，同时补发一次完成通知。
         * result 可选，传 null 不发完成通知。
         */
        fun stop(context: Context, resultTitle: String?, resultText: String?) {
            try {
                context.stopService(Intent(context, TaskKeepAliveService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "stop service failed", e)
            }
            // This runs here as well as in onDestroy, because stopService returns before the
            // service is actually destroyed.
            releaseWakeLock()
            if (resultTitle != null) {
                // A null resultText becomes an empty string.
                postResultNotification(context, resultTitle, resultText.orEmpty())
            }
            Log.i(TAG, "keep-alive stopped result=$resultTitle")
        }

        /** 实时更新前台通知文字。 */
        fun update(context: Context, title: String, text: String) {
            try {
                ensureChannel(context)
                val manager = context.getSystemService(NotificationManager::class.java) ?: return
                // Reusing NOTIFICATION_ID replaces the ongoing notification in place instead of
                // adding a second one.
                manager.notify(NOTIFICATION_ID, buildNotification(context, title, text))
            } catch (e: Exception) {
                Log.w(TAG, "update notification failed", e)
            }
        }

        /**
         * This shares the companion lock with releaseWakeLock, so an acquire and a release cannot
         * interleave.
         */
        @Synchronized
        private fun acquireWakeLock(context: Context) {
            val existing = wakeLock
            // A held lock is kept. A lock that has expired after its 4 h timeout reports isHeld
            // false and gets replaced by a new one.
            if (existing != null && existing.isHeld) return
            val powerManager = context.getSystemService(PowerManager::class.java) ?: return
            val lock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "road_detection:bg_task",
            )
            // With reference counting off, a single release() frees the lock no matter how often
            // acquire ran.
            lock.setReferenceCounted(false)
            lock.acquire(WAKE_LOCK_TIMEOUT_MS)
            wakeLock = lock
            Log.i(TAG, "partial wakelock acquired")
        }

        @Synchronized
        private fun releaseWakeLock() {
            val lock = wakeLock ?: return
            // The field is cleared first, so the next acquire always builds a fresh lock.
            wakeLock = null
            // After the timeout the lock is no longer held, and release() is skipped.
            if (lock.isHeld) {
                lock.release()
                Log.i(TAG, "partial wakelock released")
            }
        }

        /**
         * Tapping the notification brings the existing MainActivity to the front. Request code 0
         * with FLAG_UPDATE_CURRENT means every call reuses and refreshes the same PendingIntent.
         */
        private fun buildNotification(context: Context, title: String, text: String): Notification {
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pending = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val builder = NotificationBuilder(context)
            builder.notification.icon = R.drawable.launch_logo
            builder.contentTitle = NotificationBuilder.safeText(title)
            builder.contentText = NotificationBuilder.safeText(text)
            builder.addFlag(Notification.FLAG_ONGOING_EVENT)
            // FLAG_ONLY_ALERT_ONCE keeps repeated update() calls from sounding or vibrating again.
            builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE)
            builder.autoCancel = false
            builder.contentIntent = pending
            builder.priority = Notification.PRIORITY_LOW
            return builder.build()
        }

        private fun ensureChannel(context: Context) {
            // Channels exist only from Android O. Once a channel is found, the setup steps below
            // are skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val existing = CompatHelper.getChannel(manager)
            if (existing != null) return
            // The channel is prepared, created, named, described and then registered with the
            // manager.
            CompatHelper.prepareChannel()
            val channel = CompatHelper.create()
            CompatHelper.applyName(channel)
            CompatHelper.applyDescription(channel)
            manager.createNotificationChannel(channel)
        }

        /**
         * The completion notice uses ID 4202, so it stays visible after the foreground
         * notification 4201 goes away with the service. Request code 1 keeps its PendingIntent
         * apart from the ongoing notification's.
         */
        private fun postResultNotification(context: Context, resultTitle: String, resultText: String) {
            try {
                val manager = context.getSystemService(NotificationManager::class.java) ?: return
                // If the user has disabled notifications, nothing is posted and no error is
                // logged.
                if (!manager.areNotificationsEnabled()) return
                ensureChannel(context)
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val pending = PendingIntent.getActivity(
                    context,
                    1,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val builder = NotificationBuilder(context)
                builder.notification.icon = R.drawable.launch_logo
                builder.contentTitle = NotificationBuilder.safeText(resultTitle)
                builder.contentText = NotificationBuilder.safeText(resultText)
                // Unlike the ongoing notification, this one is dismissed when tapped and shown at
                // default priority.
                builder.addFlag(Notification.FLAG_AUTO_CANCEL)
                builder.autoCancel = true
                builder.contentIntent = pending
                builder.priority = Notification.PRIORITY_DEFAULT
                manager.notify(RESULT_NOTIFICATION_ID, builder.build())
            } catch (e: Exception) {
                Log.w(TAG, "post result notification failed", e)
            }
        }
    }
}
