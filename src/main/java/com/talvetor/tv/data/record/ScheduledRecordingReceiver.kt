/*
 * Routes scheduled-recording broadcasts to the schedules object held in the application container.
 * Three plan actions carry a plan id in the intent URI. Wake, check and refusal calls run on an IO
 * coroutine, and so does rearming after system events. Each async branch calls goAsync first and
 * finishes the pending result in a finally block, so the broadcast is released even when the call
 * throws. A plan action whose URI yields no id does no work.
 */
package com.talvetor.tv.data.record

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Handles scheduled-recording alarms and rearms them after boot, package update or clock changes. */
class ScheduledRecordingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The cast needs the manifest application class to be GreenLineApp; any other class makes
        // this line throw ClassCastException.
        val app = context.applicationContext as GreenLineApp
        val c = app.container
        if (intent.action == "com.talvetor.tv.WAKE_PLAN") {
            // Only the plan id from an exact scheme/host URI with a single path segment is used.
            val uri = intent.data
            val id =
                if (uri != null && uri.scheme == "gl-wake" &&
                    uri.host == "plan" && uri.pathSegments.size == 1
                ) uri.lastPathSegment else null
            if (id != null) {
                // The overlay permission is read once here and handed to wakeFired.
                val launchAllowed = ChannelWakePolicy.launchAllowed(
                    Build.VERSION.SDK_INT,
                    Settings.canDrawOverlays(context),
                    c.parental.policy.foreground,
                )
                // goAsync must be called before onReceive returns, because the coroutine outlives
                // this method.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The launch lambda captures the same id and is handed to wakeFired; when
                        // and whether it runs is left to that method.
                        c.schedules.wakeFired(
                            id,
                            launchAllowed,
                            {
                                // Opens MainActivity in a new task for the woken plan.
                                context.startActivity(
                                    Intent(context, MainActivity::class.java)
                                        .setAction("com.talvetor.tv.WAKE_PLAN")
                                        .setData(ScheduledRecordings.wakeUri(id))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            },
                        )
                    } finally { pending.finish() }
                }
                return
            }
        } else if (intent.action == "com.talvetor.tv.WAKE_PLAN_CHECK") {
            // Only a URI with the wake scheme and host is accepted; its last segment is the plan id.
            val uri = intent.data
            val id =
                if (uri != null && uri.scheme == "gl-wake" &&
                    uri.host == "plan"
                ) uri.lastPathSegment else null
            if (id != null) {
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try { c.schedules.wakeCheck(id) } finally { pending.finish() }
                }
                return
            }
        } else if (intent.action == "com.talvetor.tv.RECORD_PLAN") {
            // No scheme or host check applies here; the last path segment of any data URI is taken
            // as the plan id.
            val id = intent.data?.lastPathSegment
            if (intent.data != null && id != null) {
                // A plan is reported as refused only when startPlan returns false; on success
                // nothing more happens here.
                if (!RecordingService.startPlan(context, id)) {
                    val pending = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try { c.schedules.refused(id) } finally { pending.finish() }
                    }
                    return
                }
            }
        } else if (intent.action in setOf(
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED,
                "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED",
            )
        ) {
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The flag is true only for boot and package replacement; a clock change or an
                    // exact-alarm permission change rearms with false.
                    c.schedules.rearm(
                        intent.action == Intent.ACTION_BOOT_COMPLETED ||
                            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED,
                    )
                } finally { pending.finish() }
            }
        }
    }
}
