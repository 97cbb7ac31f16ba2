/*
 * Stores recording plans and channel wake plans as JSON arrays in SharedPreferences, publishes
 * them through state flows, and sets broadcast alarms so each plan acts at its start. Every change
 * to the lists goes through mutex, and writes use commit. The flows change only when a commit
 * succeeds. A second preferences file holds terminal outcomes whose list write failed, and load
 * folds them back in. A recording plan moves from PENDING to RUNNING to an end state through add,
 * startPlan and the recorder's callback. A wake plan becomes READY when its alarm fires, then ends
 * as COMPLETE or FAILED through consumeWake or the check alarm. rearm and reconcileWakeAttempts
 * bring stored plans back in line with the clock after a start or reboot.
 */
package com.talvetor.tv.data.record

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import java.security.MessageDigest
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scheduled programme recordings and channel wake-ups, kept in SharedPreferences (commit) and
 * driven by exact alarms that reach [ScheduledRecordingReceiver].
 */
class ScheduledRecordings(private val context: Context, internal val app: AppContainer) {
    /**
     * Guards both lists, loadFailed and the preference writes. The Mutex is not reentrant, so code
     * already running under it, such as update or finalizeMissed, must not lock it again.
     */
    internal val mutex = Mutex()
    /**
     * Runs missed-deadline jobs and wake checks. SupervisorJob keeps one failed job from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = context.getSharedPreferences("greenline_schedules", Context.MODE_PRIVATE)
    /** Terminal outcomes whose normal write failed, applied on the next load. */
    private val outcomes = context.getSharedPreferences("greenline_schedule_outcomes", Context.MODE_PRIVATE)
    private val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Holds, for each wake plan, the job that marks it MISSED at its deadline. The map is
     * synchronized because callers use it both with and without the mutex held.
     */
    private val missedJobs = HashMap<String, Job>()
    /**
     * The last value handed out by newDecision; it only grows.
     */
    private var lastDecision = 0L

    internal val _plans = MutableStateFlow<List<RecordingPlan>>(emptyList())
    val plans: StateFlow<List<RecordingPlan>> = _plans.asStateFlow()
    internal val _wakePlans = MutableStateFlow<List<ChannelWakePlan>>(emptyList())
    val wakePlans: StateFlow<List<ChannelWakePlan>> = _wakePlans.asStateFlow()

    /** Guarded by [mutex]; true while the stored plans could not be read. */
    internal var loadFailed = false

    /**
     * This load runs in the constructor without the mutex, before any other caller can reach the
     * object.
     */
    init { load() }

    private fun load() {
        try {
            // A parse failure in either list sets loadFailed. This includes malformed JSON and a
            // missing id, start or stop. The plan flow may already be updated when the wake list
            // is the part that fails.
            val stored = JSONArray(prefs.getString(KEY_PLANS, "[]")).objects().map(::planFromJson)
            val terminal = outcomes.all
            _plans.value = stored.map { plan ->
                val outcome = (terminal[plan.id] as? String)?.let(::JSONObject)
                // An outcome applies only while the stored plan is still in its "from" status. For
                // example, {from: RUNNING, to: COMPLETE} turns a stored RUNNING plan into
                // COMPLETE, but is ignored for a plan stored as CANCELLED.
                if (outcome != null && plan.status == outcome.optString("from")) {
                    plan.copy(status = outcome.optString("to"), reason = outcome.optString("reason"))
                } else plan
            }
            _wakePlans.value = JSONArray(prefs.getString(KEY_WAKES, "[]")).objects().map(::wakeFromJson)
            loadFailed = false
        } catch (e: Exception) {
            loadFailed = true
        }
    }

    /** Exact alarms are needed to start on time (API 31+ asks the user). */
    fun permitted(): Boolean = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()

    fun permissionIntent(): Intent =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))

    /** Plans the recording of [programme] on [channel]; the answer starts with "Запланировано." on success. */
    suspend fun add(channel: Channel, programme: Programme): String = mutex.withLock {
        // A failed read is retried once per call. If it still fails, nothing is written, so an
        // empty in-memory list never overwrites the stored plans.
        if (loadFailed) load()
        if (loadFailed) return@withLock "Планы не читаются. План не сохранён."
        val now = System.currentTimeMillis()
        // Only PENDING and RUNNING plans occupy time. A non-null answer from reject becomes the
        // reply, and nothing is stored.
        val occupied = _plans.value.filter { it.status == "PENDING" || it.status == "RUNNING" }.map { it.start to it.stop }
        SchedulePolicy.reject(programme.start, programme.stop, now, occupied)?.let { return@withLock it }
        val plan = RecordingPlan(
            id = UUID.randomUUID().toString(), channelId = channel.id, playlistId = channel.playlistId,
            sourceKey = sourceKey(channel), channelName = channel.name, title = programme.title,
            start = programme.start, stop = programme.stop, keyVersion = PlanKeys.VERSION,
        )
        // The alarm is set only after the plan is committed, so an alarm never names a plan that
        // was not saved.
        if (!update(plan)) return@withLock "Не удалось сохранить план"
        setAlarm(ACTION_RECORD, recordUri(plan.id), plan.start)
        "Запланировано. Запись «${plan.title}»"
    }

    /** Plans switching [channel] on at [start]. */
    suspend fun addWake(channel: Channel, start: Long): String = mutex.withLock {
        if (loadFailed) load()
        if (loadFailed) return@withLock "Планы не читаются. План не сохранён."
        ChannelWakePolicy.reject(start, System.currentTimeMillis())?.let { return@withLock it }
        val plan = ChannelWakePlan(
            id = UUID.randomUUID().toString(), channelId = channel.id, playlistId = channel.playlistId,
            sourceKey = sourceKey(channel), channelName = channel.name, start = start, keyVersion = PlanKeys.VERSION,
        )
        if (!updateWake(plan)) return@withLock "Не удалось сохранить план"
        armWake(plan)
        "Запланировано. Включение «${plan.channelName}»"
    }

    /** Cancels a pending or running recording plan; a running recording is stopped. */
    suspend fun cancel(id: String) {
        mutex.withLock {
            // Only PENDING or RUNNING plans can be cancelled; any other id returns without a
            // change.
            val plan = _plans.value.firstOrNull { it.id == id && (it.status == "PENDING" || it.status == "RUNNING") } ?: return
            cancelAlarm(ACTION_RECORD, recordUri(id))
            if (plan.status == "RUNNING") app.recordings.stopOwned(id)
            update(plan.copy(status = "CANCELLED", reason = ""))
        }
    }

    /** Removes a plan whatever its state, stopping its recording first. */
    suspend fun remove(id: String) {
        mutex.withLock {
            val plan = _plans.value.firstOrNull { it.id == id } ?: return
            cancelAlarm(ACTION_RECORD, recordUri(id))
            if (plan.status == "RUNNING") app.recordings.stopOwned(id)
            // Unlike cancel, this drops the plan from the list instead of marking it.
            writePlans(_plans.value.filter { it.id != id })
        }
    }

    /** Removes a finished plan from the history. */
    suspend fun deleteHistory(id: String): Boolean = mutex.withLock {
        // Returns false for an unknown id or a plan that is still active. Otherwise it returns
        // whether the write succeeded.
        if (_plans.value.none { it.id == id && it.status != "PENDING" && it.status != "RUNNING" }) return@withLock false
        writePlans(_plans.value.filter { it.id != id })
    }

    suspend fun cancelWake(id: String) {
        mutex.withLock {
            val plan = _wakePlans.value.firstOrNull { it.id == id && (it.status == "PENDING" || it.status == "READY") } ?: return
            cancelAlarm(ACTION_WAKE, wakeUri(id))
            // The wake alarm and the check alarm share a data URI but differ in action, so each
            // must be cancelled on its own.
            cancelAlarm(ACTION_WAKE_CHECK, wakeUri(id))
            synchronized(missedJobs) { missedJobs.remove(id)?.cancel() }
            updateWake(plan.copy(status = "CANCELLED", reason = ""))
        }
    }

    suspend fun deleteWakeHistory(id: String): Boolean = mutex.withLock {
        if (_wakePlans.value.none { it.id == id && it.status != "PENDING" && it.status != "READY" }) return@withLock false
        writeWakes(_wakePlans.value.filter { it.id != id })
    }

    /**
     * Brings stored plans up to date with the clock and sets their alarms again. [afterReboot]
     * (boot, package update) ends what could not survive.
     */
    suspend fun rearm(afterReboot: Boolean = false) {
        mutex.withLock {
            if (loadFailed) load()
            if (loadFailed) return
            val now = System.currentTimeMillis()
            // Each status is checked against the clock. Only changed plans get a new reason, and
            // the list is written only if something changed.
            val plans = _plans.value.map { plan ->
                val status = SchedulePolicy.reconcile(plan.status, plan.start, plan.stop, now, afterReboot)
                if (status == plan.status) plan else plan.copy(status = status, reason = reasonFor(status))
            }
            // If this write fails, _plans keeps its old statuses, and the re-arming below works
            // from those.
            if (plans != _plans.value) writePlans(plans)
            // FLAG_UPDATE_CURRENT in setAlarm replaces an earlier alarm for the same plan, so
            // rearming repeatedly does not add extra alarms.
            _plans.value.filter { it.status == "PENDING" }.forEach { setAlarm(ACTION_RECORD, recordUri(it.id), it.start) }
            val wakes = _wakePlans.value.map { plan ->
                val status = ChannelWakePolicy.reconcile(plan.status, plan.start, now, afterReboot)
                if (status == plan.status) plan else plan.copy(status = status, reason = reasonFor(status))
            }
            if (wakes != _wakePlans.value) writeWakes(wakes)
            _wakePlans.value.filter { it.status == "PENDING" }.forEach(::armWake)
        }
    }

    /** Process start: READY wake plans get their check back, or fail when their attempt ran out. */
    suspend fun reconcileWakeAttempts() {
        // The READY plans are a snapshot taken under the lock, and the work on them happens after
        // it is released.
        val ready = mutex.withLock {
            if (loadFailed) load()
            if (loadFailed) return
            _wakePlans.value.filter { it.status == "READY" }
        }
        val now = System.currentTimeMillis()
        for (plan in ready) {
            // An attemptAt of 0 or less means no attempt time was stored, for example in a plan
            // saved without the field (optLong reads 0). Such a plan is treated as expired.
            if (ChannelWakePolicy.attemptExpired(plan.attemptAt, now) || plan.attemptAt <= 0L) {
                abandonReady(plan.id, "FAILED", ChannelWakePolicy.launchFailure(plan.attemptAllowed), 0L)
            } else {
                scope.launch { ensureWakeCheck(plan) }
            }
        }
    }

    /** The recording alarm of plan [id] fired. Called from [RecordingService]. */
    internal suspend fun startPlan(id: String) {
        val plan = mutex.withLock {
            if (loadFailed) load()
            if (loadFailed) return
            val current = _plans.value.firstOrNull { it.id == id } ?: return
            // trigger returns the unchanged status when the alarm should not act; an unchanged
            // PENDING means the alarm fired before the planned start.
            val status = SchedulePolicy.trigger(current.status, current.start, current.stop, System.currentTimeMillis(), permitted())
            if (status == current.status) {
                // Fired early: arm again for the planned start.
                if (status == "PENDING") setAlarm(ACTION_RECORD, recordUri(id), current.start)
                return
            }
            // If the status cannot be written, the recorder is not started.
            if (!update(current.copy(status = status, reason = reasonFor(status)))) return
            // Any new status other than RUNNING is only stored. For example, FAILED at the start
            // when exact alarms are not permitted.
            if (status != "RUNNING") return
            current
        }
        // The Ref holders let resolveRecordingChannel report a failure text and a key mismatch as
        // well as its return value.
        val failure = Ref.ObjectRef<String?>()
        val keyMismatch = Ref.BooleanRef()
        val channel = resolveRecordingChannel(plan, failure, keyMismatch)
        if (channel == null) {
            // The message from PlanKeys.sourceFailure is used when it gives one, with "Канал
            // недоступен" as the fallback.
            recordRunningOutcome(id, "FAILED", PlanKeys.sourceFailure(plan.keyVersion, keyMismatch.element, failure.element) ?: "Канал недоступен")
            return
        }
        // The recorder calls back when the recording ends. The outcome is recorded on this class's
        // IO scope.
        val result = app.recordings.startScheduled(channel, plan) { complete ->
            scope.launch {
                recordRunningOutcome(id, if (complete) "COMPLETE" else "FAILED", if (complete) "" else "Запись прервана до конца передачи")
            }
        }
        if (result is StartResult.Rejected) recordRunningOutcome(id, "FAILED", result.reason)
    }

    /** The recording service could not be started for plan [id]. */
    suspend fun refused(id: String) {
        mutex.withLock {
            // Only a plan that is still PENDING is marked FAILED; one that has already started or
            // been cancelled is left alone.
            val plan = _plans.value.firstOrNull { it.id == id && it.status == "PENDING" } ?: return
            update(plan.copy(status = "FAILED", reason = "Android не дал запустить службу записи"))
        }
    }

    /** The wake alarm of plan [id] fired: the plan becomes READY and [launch] opens the app. */
    suspend fun wakeFired(id: String, launchAllowed: Boolean, launch: () -> Unit) {
        val ready = mutex.withLock {
            if (loadFailed) load()
            if (loadFailed) return
            val plan = _wakePlans.value.firstOrNull { it.id == id } ?: return
            val now = System.currentTimeMillis()
            // A PENDING plan becomes READY only if it is stored. An alarm for a plan that is
            // already READY yields null and does nothing. MISSED ends a PENDING plan, and PENDING
            // means an early alarm, which is set again for the start.
            when (ChannelWakePolicy.trigger(plan.status, plan.start, now)) {
                "READY" -> plan.copy(status = "READY", attemptAt = now, attemptAllowed = launchAllowed)
                    .takeIf { plan.status == "PENDING" && updateWake(it) }
                "MISSED" -> { if (plan.status == "PENDING") finalizeMissed(plan); null }
                "PENDING" -> { setAlarm(ACTION_WAKE, wakeUri(id), plan.start); null }
                else -> null
            }
        } ?: return
        // Once the plan is READY, its missed-deadline job is no longer needed.
        synchronized(missedJobs) { missedJobs.remove(id)?.cancel() }
        // The check fires CLAIM_WAIT_MS after the attempt. For example, an attempt at T is checked
        // at T + CLAIM_WAIT_MS. launch runs after the plan is stored and outside the lock.
        setAlarm(ACTION_WAKE_CHECK, wakeUri(id), ready.attemptAt + ChannelWakePolicy.CLAIM_WAIT_MS)
        launch()
    }

    /** The app opened for plan [id] in time. */
    suspend fun claimWake(id: String): Boolean = mutex.withLock {
        val plan = _wakePlans.value.firstOrNull { it.id == id && it.status == "READY" } ?: return@withLock false
        // A READY plan can be claimed only while its attempt has not expired. Claiming does not
        // change its status.
        !ChannelWakePolicy.attemptExpired(plan.attemptAt, System.currentTimeMillis())
    }

    /** Resolves the plan's channel and closes the plan; null when the channel is gone. */
    suspend fun consumeWake(id: String): Channel? {
        // The channel is resolved outside the lock, and the plan is looked up again afterwards. A
        // plan that was ended in the meantime is therefore not overwritten, and null is returned
        // even when the channel resolved.
        val plan = mutex.withLock { _wakePlans.value.firstOrNull { it.id == id && it.status == "READY" } } ?: return null
        val failure = Ref.ObjectRef<String?>()
        val channel = resolveChannel(plan, failure, Ref.BooleanRef())
        mutex.withLock {
            val current = _wakePlans.value.firstOrNull { it.id == id && it.status == "READY" } ?: return null
            cancelAlarm(ACTION_WAKE_CHECK, wakeUri(id))
            val done = if (channel != null) current.copy(status = "COMPLETE", reason = "")
            else current.copy(status = "FAILED", reason = failure.element ?: "Канал недоступен")
            updateWake(done)
        }
        return channel
    }

    /** Ends a READY plan whose app did not open within the claim window. */
    suspend fun wakeCheck(id: String, retry: Int = 0) {
        val plan = mutex.withLock {
            if (loadFailed) load()
            // An unreadable store gives null and takes the retry path. A missing plan or one that
            // is not READY returns from wakeCheck at once.
            if (loadFailed) null else _wakePlans.value.firstOrNull { it.id == id && it.status == "READY" } ?: return
        }
        if (plan == null) {
            // At most WAKE_CHECK_RETRIES (3) retries are made, counted by the retry argument.
            if (retry < WAKE_CHECK_RETRIES) runWakeCheckRetry(id, retry)
            return
        }
        if (ChannelWakePolicy.attemptExpired(plan.attemptAt, System.currentTimeMillis()) || plan.attemptAt <= 0L) {
            abandonReady(id, "FAILED", ChannelWakePolicy.launchFailure(plan.attemptAllowed), 0L)
        } else {
            ensureWakeCheck(plan)
        }
    }

    /** Called under [mutex]. */
    internal fun finalizeMissed(plan: ChannelWakePlan) {
        // Cancelling the wake alarm first keeps a late alarm from acting on a plan that has
        // already ended.
        cancelAlarm(ACTION_WAKE, wakeUri(plan.id))
        updateWake(plan.copy(status = "MISSED", reason = reasonFor("MISSED")))
    }

    internal suspend fun awaitNetwork(timeoutMs: Long): Boolean {
        // Without a ConnectivityManager, the network is assumed to be up. Otherwise the state is
        // polled every 500 ms until it connects or the deadline passes; for example, a timeoutMs
        // of 2000 gives about five checks.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            @Suppress("DEPRECATION")
            if (connectivity.activeNetworkInfo?.isConnected == true) return true
            if (System.currentTimeMillis() >= deadline) return false
            delay(500)
        }
    }

    /** Called under [mutex]: writes [plan] in place (or adds it). False when the write failed. */
    internal fun update(plan: RecordingPlan): Boolean =
        writePlans(SchedulePolicy.retain(_plans.value.filter { it.id != plan.id } + plan))

    /**
     * Replacing by id keeps each wake plan in the list once, and the list stays sorted by start
     * time.
     */
    internal fun updateWake(plan: ChannelWakePlan): Boolean =
        writeWakes((_wakePlans.value.filter { it.id != plan.id } + plan).sortedBy { it.start })

    /**
     * Each result is strictly larger than the last. For example, two calls in the same millisecond
     * T give T and T + 1. The id is not used.
     */
    internal fun newDecision(@Suppress("UNUSED_PARAMETER") id: String): Long =
        maxOf(System.currentTimeMillis(), lastDecision + 1).also { lastDecision = it }

    /** Keeps a terminal outcome apart from the plan list, for when the list itself cannot be written. */
    internal fun persistRecordingTerminal(id: String, from: String, to: String, reason: String, decision: Long = 0L) {
        // The outcome is committed apart from the plan list. The flow changes only for a plan
        // still in "from", the same check that load makes.
        val record = JSONObject().put("from", from).put("to", to).put("reason", reason).put("decision", decision)
        outcomes.edit(commit = true) { putString(id, record.toString()) }
        _plans.value = _plans.value.map { if (it.id == id && it.status == from) it.copy(status = to, reason = reason) else it }
    }

    private fun writePlans(plans: List<RecordingPlan>): Boolean {
        val array = JSONArray().apply { plans.forEach { put(planToJson(it)) } }
        // commit is synchronous and reports success, and the flow is updated only on success, so
        // it shows only what was stored.
        val ok = prefs.edit().putString(KEY_PLANS, array.toString()).commit()
        if (ok) {
            _plans.value = plans
            // After a successful list write, every kept outcome is cleared.
            // persistRecordingTerminal also applied each outcome to _plans, so the list just
            // written already carries them.
            if (outcomes.all.isNotEmpty()) outcomes.edit(commit = true) { clear() }
        }
        return ok
    }

    private fun writeWakes(plans: List<ChannelWakePlan>): Boolean {
        val array = JSONArray().apply { plans.forEach { put(wakeToJson(it)) } }
        val ok = prefs.edit().putString(KEY_WAKES, array.toString()).commit()
        if (ok) _wakePlans.value = plans
        return ok
    }

    private fun armWake(plan: ChannelWakePlan) {
        setAlarm(ACTION_WAKE, wakeUri(plan.id), plan.start)
        synchronized(missedJobs) {
            missedJobs.remove(plan.id)?.cancel()
            // Any earlier job for the same plan is cancelled first, so repeated arming leaves one
            // job per plan.
            missedJobs[plan.id] = scope.launch { runMissedAtDeadline(plan) }
        }
    }

    /**
     * Every alarm uses request code 0. What tells one plan's PendingIntent apart from another's is
     * the action together with the data URI.
     */
    private fun pending(action: String, data: Uri, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, ScheduledRecordingReceiver::class.java).setAction(action).setData(data),
        flags or PendingIntent.FLAG_IMMUTABLE,
    )

    private fun setAlarm(action: String, data: Uri, at: Long) {
        // If the exact alarm cannot be set, for example without the permission, it falls back to
        // an inexact alarm that may still fire while the device is idle.
        val operation = pending(action, data, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // Without the exact-alarm permission the plan fails at its start (SchedulePolicy.trigger).
        runCatching { alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation) }
            .onFailure { alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation) }
    }

    private fun cancelAlarm(action: String, data: Uri) {
        // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling an alarm that
        // was never set does nothing. it.cancel() also invalidates the intent itself.
        pending(action, data, PendingIntent.FLAG_NO_CREATE)?.let { alarms.cancel(it); it.cancel() }
    }

    companion object {
        private const val KEY_PLANS = "plans"
        private const val KEY_WAKES = "wakes"
        private const val WAKE_CHECK_RETRIES = 3
        const val ACTION_RECORD = "com.talvetor.tv.RECORD_PLAN"
        const val ACTION_WAKE = "com.talvetor.tv.WAKE_PLAN"
        const val ACTION_WAKE_CHECK = "com.talvetor.tv.WAKE_PLAN_CHECK"

        fun wakeUri(id: String): Uri = Uri.Builder().scheme("gl-wake").authority("plan").appendPath(id).build()

        internal fun recordUri(id: String): Uri = Uri.Builder().scheme("gl-record").authority("plan").appendPath(id).build()

        /**
         * Source identity of a channel: playlist, channel id and the stream address without its
         * query, so re-signed links keep the same key.
         */
        fun sourceKey(channel: Channel): String {
            val address = channel.url.toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}:${it.port}${it.encodedPath}" } ?: channel.url
            // The key version is part of the hashed text, so every key changes when the version
            // changes.
            val raw = "${PlanKeys.VERSION}\n${channel.playlistId}\n${channel.id}\n$address"
            return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * A key made under another version never matches, even when the hashes are equal.
         */
        fun sameSource(candidate: Channel, key: String, keyVersion: Int = PlanKeys.VERSION): Boolean =
            keyVersion == PlanKeys.VERSION && sourceKey(candidate) == key

        private fun reasonFor(status: String): String = when (status) {
            "MISSED" -> "Время начала прошло"
            "FAILED" -> "Приставка была выключена или нет разрешения на точные будильники"
            else -> ""
        }

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        private fun planToJson(p: RecordingPlan) = JSONObject()
            .put("id", p.id).put("channelId", p.channelId).put("playlistId", p.playlistId)
            .put("sourceKey", p.sourceKey).put("channelName", p.channelName).put("title", p.title)
            .put("start", p.start).put("stop", p.stop).put("status", p.status).put("reason", p.reason)
            .put("keyVersion", p.keyVersion)

        /**
         * A missing status reads as PENDING and a missing keyVersion as 1. A missing id, start or
         * stop throws, which makes the whole load fail.
         */
        private fun planFromJson(o: JSONObject) = RecordingPlan(
            o.getString("id"), o.optString("channelId"), o.optString("playlistId"), o.optString("sourceKey"),
            o.optString("channelName"), o.optString("title"), o.getLong("start"), o.getLong("stop"),
            o.optString("status", "PENDING"), o.optString("reason"), o.optInt("keyVersion", 1),
        )

        private fun wakeToJson(p: ChannelWakePlan) = JSONObject()
            .put("id", p.id).put("channelId", p.channelId).put("playlistId", p.playlistId)
            .put("sourceKey", p.sourceKey).put("channelName", p.channelName).put("start", p.start)
            .put("status", p.status).put("reason", p.reason).put("keyVersion", p.keyVersion)
            .put("attemptAt", p.attemptAt).put("attemptAllowed", p.attemptAllowed)

        /**
         * A missing attemptAt reads as 0, which counts as expired, and a missing attemptAllowed
         * reads as true.
         */
        private fun wakeFromJson(o: JSONObject) = ChannelWakePlan(
            o.getString("id"), o.optString("channelId"), o.optString("playlistId"), o.optString("sourceKey"),
            o.optString("channelName"), o.getLong("start"), o.optString("status", "PENDING"), o.optString("reason"),
            o.optInt("keyVersion", 1), o.optLong("attemptAt"), o.optBoolean("attemptAllowed", true),
        )
    }
}
