/*
 * Keeps a foreground notification up while recordings run, and runs scheduled plans when their
 * alarm's intent arrives. onCreate goes foreground and follows the recorder's state to refresh the
 * notification text. onStartCommand marks the service as started and, for an intent that carries a
 * plan id, runs that plan on the IO dispatcher while pendingPlans counts it. The service stops
 * itself when it has started, the recorder is idle and no plan is in progress; this is checked by
 * the state collector, after each plan, and on a start with no plan. The counter and the flag are
 * only touched on the main thread.
 */
package com.talvetor.tv.data.record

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
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that keeps the process alive while [RecordingManager] writes, and starts
 * scheduled plans when their alarm fires. Once it has handled a start, it stops itself when the
 * recorder is no longer busy and no plan is starting;
 * when it goes away every writer is cancelled.
 */
class RecordingService : Service() {
    /**
     * Main.immediate puts the collector and the finally blocks on the main thread, like the
     * lifecycle callbacks. SupervisorJob keeps one failed plan from cancelling the state
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pendingPlans = 0
    /**
     * Until the first onStartCommand, the collector must not stop the service, even if the first
     * state it sees is idle.
     */
    private var started = false
    private val container get() = (application as GreenLineApp).container

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both onCreate and onStartCommand go foreground, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        goForeground()
        scope.launch {
            container.recordings.state.collect { state ->
                updateNotification(state)
                if (started && !state.isBusy && pendingPlans == 0) stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        started = true
        val planId = intent?.getStringExtra(EXTRA_PLAN)
        if (planId != null) {
            // The plan is counted before it is launched, so a state update that arrives while it
            // loads does not stop the service.
            pendingPlans++
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { container.schedules.startPlan(planId) }
                } finally {
                    // The count is released in finally, so a plan that throws still releases it.
                    // The stop check is repeated here because the recorder state may not change
                    // again afterwards.
                    pendingPlans--
                    if (!container.recordings.state.value.isBusy && pendingPlans == 0) stopSelf()
                }
            }
        } else if (!container.recordings.state.value.isBusy && pendingPlans == 0) {
            stopSelf()
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled first, so the collector cannot call stopSelf or post a
        // notification during teardown. Plans still RUNNING are then stopped on the recorder's own
        // scope, because this one is already cancelled.
        scope.cancel()
        val recordings = container.recordings
        val schedules = container.schedules
        recordings.serviceStopped()
        val running = schedules.plans.value.filter { it.status == "RUNNING" }.map { it.id }
        if (running.isNotEmpty()) recordings.scope.launch { running.forEach { schedules.stopRunningPlan(it) } }
        super.onDestroy()
    }

    private fun goForeground() {
        // Below API 29 the type is 0.
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification("Подготовка записи"), type)
    }

    private fun updateNotification(state: RecorderState) {
        // Any other recorder state returns early and leaves the notification as it is.
        val text = when (state) {
            is RecorderState.Preparing -> "Подготовка записи: ${state.channelName}"
            is RecorderState.Active -> "Идёт запись: ${state.recording.title} · ${state.recording.lengthLabel()}"
            is RecorderState.Stopping -> "Остановка записи: ${state.recording.title}"
            else -> return
        }
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // Creating a channel that already exists with the same id only updates it, so repeating
        // this on every notification is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Запись", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("GreenLine TV")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Both starters return false when startForegroundService throws, for example when Android
     * refuses a start from the background.
     */
    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 4107
        private const val EXTRA_PLAN = "plan"

        /** Starts the service for a manual or archive recording; false when Android refuses. */
        fun start(context: Context): Boolean =
            runCatching { ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java)) }.isSuccess

        /** Starts the service to run plan [id] (from its alarm); false when Android refuses. */
        fun startPlan(context: Context, id: String): Boolean = runCatching {
            // The plan id travels as an extra, and onStartCommand reads it back under EXTRA_PLAN.
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).putExtra(EXTRA_PLAN, id))
        }.isSuccess
    }
}
