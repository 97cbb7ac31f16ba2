package com.talvetor.tv.data.health

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.PlaylistRepository
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.player.await

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Фоновый обход каналов: по каждому потоку — короткий GET с Range.
 * Станция, ни один поток которой не ответил как живой, отключается
 * (попадает в sweptOffChannels), если её молчание не вызывает сомнений.
 *
 * Если отказало больше [DEAD_ALARM_PERCENT] % проверенных, обход считается
 * сбойным и ничего не отключает.
 */
class ChannelHealthSweeper(
    context: Context,
    http: OkHttpClient,
    private val settings: Settings,
    private val playlists: PlaylistRepository,
    private val defaultUserAgent: String,
) {

    // Отдельный клиент для проб с короткими тайм-аутами.
    private val probeHttp: OkHttpClient = http.newBuilder()
        .callTimeout(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
        .connectTimeout(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
        .build()

    /**
     * The SupervisorJob keeps a failed sweep from cancelling the scope, so later start calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var job: Job? = null

    private val commitGate = Any()

    /** Счётчик поколений и флаг отмены; правятся только под [commitGate]. */
    private var generation = 0L
    private var stopRequested = false

    /**
     * Получает станции, отключённые последним обходом.
     * Зовётся на фоновом потоке обхода.
     */
    @Volatile
    var onSweptOff: ((List<Channel>) -> Unit)? = null

    private val _state = MutableStateFlow<SweepState>(SweepState.Idle)
    val state: StateFlow<SweepState> = _state.asStateFlow()

    /**
     * Исходы проб по хостам: молчание станции засчитывается, только если
     * остальные потоки того же хоста отвечают.
     */
    private val hostTally = ConcurrentHashMap<String, HostTally>()

    /**
     * Отпечатки вариантов отключённых станций по hiddenKey; по ним
     * [onChannelsPublished] возвращает ожившие станции.
     */
    private val printsPrefs: SharedPreferences =
        context.getSharedPreferences("greenline_swept_prints", Context.MODE_PRIVATE)

    /** Не больше [MAX_PER_HOST] одновременных проб одного хоста. */
    private val hostGates = ConcurrentHashMap<String, kotlinx.coroutines.sync.Semaphore>()

    /** Запускает обход списка, если он ещё не идёт. */
    fun start(channels: List<Channel>) {
        if (job?.isActive == true) return
        // The generation bump and the stopRequested reset happen under commitGate, so they cannot
        // interleave with stop(). Each sweep carries its own generation, and only the newest sweep
        // may commit.
        val mine = synchronized(commitGate) {
            stopRequested = false
            generation++
            generation
        }
        job = scope.launch { sweep(channels, mine) }
    }

    /** Прерывает обход; его итог не фиксируется. */
    fun stop() {
        // The flag is set under the gate before cancelling. A sweep that has already reached its
        // commit block still sees it and ends in Idle without writing settings.
        synchronized(commitGate) { stopRequested = true }
        job?.cancel()
    }

    /** Сбрасывает итог обхода в Idle — только из Done и Failed. */
    fun dismiss() {
        if (_state.value is SweepState.Done || _state.value is SweepState.Failed) {
            _state.value = SweepState.Idle
        }
    }

    /**
     * Cancellation resets the state to Idle and is rethrown so the coroutine ends as cancelled.
     * Any other error becomes Failed, and nothing is committed because the commit is the last step
     * of run.
     */
    private suspend fun sweep(channels: List<Channel>, mine: Long) {
        try {
            run(channels, mine)
        } catch (e: CancellationException) {
            _state.value = SweepState.Idle
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "channel sweep failed", e)
            _state.value = SweepState.Failed("Проверка прервалась — ничего не отключено")
        }
    }

    /**
     * Проверяет очередь в [MAX_IN_FLIGHT] параллельных корутинах и под [commitGate]
     * фиксирует итог, если обход не устарел и не остановлен.
     */
    private suspend fun run(channels: List<Channel>, mine: Long) {
        val snapshot = settings.value
        val sweptOff = snapshot.sweptOffChannels
        // Скрытые вручную не проверяем; отключённые обходом проверяем заново.
        val hiddenByHand = snapshot.hiddenChannels - sweptOff
        // Stations hidden by an earlier sweep are taken from the hidden list so they are probed
        // again. A live answer puts their key into revived.
        val sweptOffStations = playlists.hiddenChannels.value.filter { playlists.hiddenKey(it) in sweptOff }
        val queue = order(
            (channels + sweptOffStations).filter { eligible(it) && playlists.hiddenKey(it) !in hiddenByHand }
        )
        val total = queue.size
        // An empty queue is Failed only when the input list was empty. If every station was
        // filtered out (hidden by hand, P2P, non-http), the sweep ends as Done with zeros.
        if (total == 0) {
            _state.value = if (channels.isEmpty()) {
                SweepState.Failed("Список каналов пуст — проверять нечего")
            } else {
                SweepState.Done(0, 0, 0)
            }
            return
        }
        // Gates and tallies are per sweep, so host results never carry over from an earlier sweep.
        hostGates.clear()
        hostTally.clear()
        _state.value = SweepState.Running(0, total, 0)

        // checked, silent, silences and revived are shared by the workers and changed only under
        // this lock.
        val progress = Any()
        var checked = 0
        var silent = 0
        val silences = ArrayList<Silence>()
        val revived = LinkedHashSet<String>()
        // Workers take indices from a shared cursor, so each station is probed once and a slow
        // probe blocks only its own worker. For example, 30 stations start 12 workers, and 5
        // stations start 5.
        val cursor = AtomicInteger(0)
        coroutineScope {
            repeat(min(MAX_IN_FLIGHT, total)) {
                launch {
                    while (true) {
                        val index = cursor.getAndIncrement()
                        if (index >= total) return@launch
                        // Checking between stations lets stop() end the workers before they start
                        // another probe.
                        ensureActive()
                        val station = queue[index]
                        val silence = probeStation(station)
                        synchronized(progress) {
                            checked++
                            if (silence != null) {
                                silent++
                                silences.add(silence)
                            } else {
                                val key = playlists.hiddenKey(station)
                                if (key in sweptOff) revived.add(key)
                            }
                            _state.value = SweepState.Running(checked, total, silent)
                        }
                    }
                }
            }
        }

        // Отключаем только без сомнений и если хосты молчавших потоков отвечают другим.
        val toSweep = LinkedHashSet<String>()
        var confirmed = 0
        for (silence in silences) {
            // Hedged silences are never swept off, and every unreachable host must answer its
            // other probes. A station whose variants all returned 404/410 has no silent hosts, so
            // all() is true and it is swept off.
            if (!silence.hedged && silence.silentHosts.all { answersForItsOthers(it) }) {
                confirmed++
                toSweep.add(silence.key)
            }
        }
        // For example, 81 silent of 100 gives 8100 > 8000, which raises the alarm; 80 silent does
        // not. The Long math avoids overflow.
        val deadAlarm = silent * 100L > checked * DEAD_ALARM_PERCENT.toLong()

        synchronized(commitGate) {
            // A newer start() has bumped the generation, so this sweep drops its result without
            // touching state.
            if (generation != mine) return
            if (stopRequested) {
                _state.value = SweepState.Idle
                return
            }
            if (deadAlarm) {
                _state.value = SweepState.Failed("Похоже, пропала связь — ничего не отключено")
                return
            }
            var added = 0
            var returned = 0
            // Filtered again against current settings, which may have changed during the sweep.
            // Revived keys no longer swept off are ignored, and keys hidden by hand or already
            // swept off are not added again.
            settings.update { current ->
                val back = revived.filterTo(LinkedHashSet()) { it in current.sweptOffChannels }
                val off = toSweep.filterTo(LinkedHashSet()) { it !in current.hiddenChannels && it !in sweptOff }
                added = off.size
                returned = back.size
                // Prints come from the current channel list; a key with no matching channel gets
                // no print.
                rememberPrints(off, back)
                if (off.isEmpty() && back.isEmpty()) {
                    current
                } else {
                    current.copy(
                        hiddenChannels = current.hiddenChannels - back + off,
                        sweptOffChannels = current.sweptOffChannels - back + off,
                    )
                }
            }
            if (toSweep.isNotEmpty()) {
                val sweptStations = queue.filter { playlists.hiddenKey(it) in toSweep }
                // Callback errors are swallowed so they cannot turn an already committed sweep
                // into Failed.
                runCatching { onSweptOff?.invoke(sweptStations) }
            }
            // silent - confirmed counts silent stations that were kept because they were hedged or
            // their hosts lacked enough answers.
            _state.value = SweepState.Done(checked, silent, added, silent - confirmed, returned)
        }
    }

    /**
     * Entries that are not strings are skipped.
     */
    private fun storedPrints(): Map<String, String> =
        printsPrefs.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    private fun currentPrints(): Map<String, String> =
        playlists.channels.value.associate { channel ->
            playlists.hiddenKey(channel) to SweptOffPrints.of(channel.variants.map { it.url })
        }

    private fun rememberPrints(off: Set<String>, back: Set<String>) {
        if (off.isEmpty() && back.isEmpty()) return
        val prints = currentPrints()
        val editor = printsPrefs.edit()
        for (key in off) {
            prints[key]?.let { editor.putString(key, it) }
        }
        for (key in back) {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Сверяет отпечатки отключённых станций с опубликованным списком:
     * изменившиеся станции возвращаются, лишние отпечатки удаляются.
     */
    fun onChannelsPublished() {
        val sweptOff = settings.state.value.sweptOffChannels
        val stored = storedPrints()
        // With no swept-off stations, every stored print is stale.
        if (sweptOff.isEmpty()) {
            if (stored.isNotEmpty()) printsPrefs.edit().clear().apply()
            return
        }
        val current = currentPrints()
        // With an empty channel list there is nothing to compare against, so the prints stay
        // untouched.
        if (current.isEmpty()) return
        val revived = SweptOffPrints.revived(sweptOff, stored, current)
        val baseline = SweptOffPrints.baseline(sweptOff, stored, current)
        val editor = printsPrefs.edit()
        for ((key, print) in baseline) {
            editor.putString(key, print)
        }
        for (key in revived) {
            editor.remove(key)
        }
        // Drops prints of keys that are no longer swept off.
        stored.keys.filter { it !in sweptOff }.forEach { editor.remove(it) }
        editor.apply()
        if (revived.isNotEmpty()) {
            // Only keys still swept off in the latest settings are returned.
            settings.update { now ->
                val back = revived.filterTo(LinkedHashSet()) { it in now.sweptOffChannels }
                if (back.isEmpty()) {
                    now
                } else {
                    now.copy(
                        hiddenChannels = now.hiddenChannels - back,
                        sweptOffChannels = now.sweptOffChannels - back,
                    )
                }
            }
        }
    }

    /**
     * Пробует все варианты станции. null — хоть один ответил как живой;
     * иначе [Silence] с хостами не ответивших потоков и признаком сомнения
     * (хоть один исход UNKNOWN).
     */
    private suspend fun probeStation(station: Channel): Silence? {
        var hedged = false
        val silentHosts = ArrayList<String>(1)
        for (stream in station.variants) {
            // The first ALIVE or RESTRICTED variant ends the loop, and later variants are not
            // probed. DEAD adds no host, so a station of only dead variants has an empty
            // silentHosts.
            when (probe(stream)) {
                Verdict.ALIVE, Verdict.RESTRICTED ->
                    return null
                Verdict.DEAD -> Unit
                Verdict.UNKNOWN ->
                    hedged = true
                Verdict.UNREACHABLE ->
                    silentHosts.add(stream.url.toHttpUrlOrNull()?.host.orEmpty())
            }
        }
        return Silence(playlists.hiddenKey(station), hedged, silentHosts)
    }

    /** Прогоняет один поток до вердикта под гейтом его хоста и пишет исход в табель хоста. */
    private suspend fun probe(stream: Channel): Verdict {
        // Источник, которому запрещены запросы, не проверяем.
        if (!playlists.sourceAllowed(stream.playlistId)) return Verdict.UNKNOWN
        // A blocked source or an unparsable URL gives UNKNOWN, which hedges the station and keeps
        // it from being swept off.
        val parsed = stream.url.toHttpUrlOrNull() ?: return Verdict.UNKNOWN
        // Заголовки и Referer самого потока.
        val userAgent = stream.userAgent?.takeIf { it.isNotBlank() }
            ?: settings.value.userAgent.takeIf { it.isNotBlank() }
            ?: defaultUserAgent

        val request = Request.Builder()
            .url(parsed)
            .header("User-Agent", userAgent)
            .header("Accept", "*/*")
            .header("Range", "bytes=0-1")
            .apply {
                // Stream headers are applied after the defaults; header() replaces, so they can
                // override User-Agent, Accept and Range.
                stream.headers.forEach { (k, v) -> header(k, v) }
                stream.referer?.let { header("Referer", it) }
            }
            .build()

        // At most MAX_PER_HOST (3) probes per host run at once. Every verdict except UNREACHABLE
        // counts as an answer for the host, including DEAD and UNKNOWN.
        val verdict = gateFor(parsed.host).withPermit { attempt(request) }
        tallyFor(parsed.host).record(verdict != Verdict.UNREACHABLE)
        return verdict
    }

    /**
     * Один запрос пробы. Сетевая ошибка — UNREACHABLE; вызов отменяется
     * вместе с корутиной.
     */
    private suspend fun attempt(request: Request): Verdict {
        val call = probeHttp.newCall(request)
        val response = try {
            call.await()
        } catch (e: IOException) {
            return Verdict.UNREACHABLE
        }
        // The hook is registered once a response exists, so the call is cancelled if the job
        // completes while the body is read. Disposing it in finally detaches it from the job once
        // the probe is done.
        val cancellation = coroutineContext.job.invokeOnCompletion {
            runCatching { call.cancel() }
        }
        return try {
            response.use { r ->
                runCatching { r.body?.source()?.request(PROBE_BYTES) }
                verdictFor(r.code)
            }
        } finally {
            cancellation.dispose()
        }
    }

    private fun verdictFor(code: Int): Verdict = when {
        code in 200..299 -> Verdict.ALIVE
        code in 300..399 -> Verdict.ALIVE // редирект = есть ответ
        // Доступ запрещён: хост отвечает, но проверить поток нельзя.
        code == 401 || code == 403 -> Verdict.RESTRICTED
        code == 404 || code == 410 -> Verdict.DEAD
        // 429 and 5xx mean the host replied but the stream's state is unclear, so the station is
        // hedged. Other 4xx codes such as 400 or 416 fall through to ALIVE.
        code == 429 -> Verdict.UNKNOWN
        code >= 500 -> Verdict.UNKNOWN
        else -> Verdict.ALIVE // прочее = хост отреагировал, источник жив
    }

    /** Только станции, все потоки которых — http(s) и не P2P. */
    private fun eligible(station: Channel): Boolean =
        addressable(station) && station.alternates.all { addressable(it) }

    private fun addressable(stream: Channel): Boolean =
        !stream.isP2p && stream.url.toHttpUrlOrNull() != null

    /**
     * Чередует каналы по хостам раунд-робином: первый канал каждого хоста —
     * раньше второго канала любого хоста.
     */
    private fun order(stations: List<Channel>): List<Channel> {
        val lanes = LinkedHashMap<String, ArrayDeque<Channel>>()
        stations.forEach { s ->
            val host = s.url.toHttpUrlOrNull()?.host.orEmpty()
            lanes.getOrPut(host) { ArrayDeque() }.addLast(s)
        }
        // With fewer than two hosts the list is returned unchanged.
        if (lanes.size < 2) return stations
        val out = ArrayList<Channel>(stations.size)
        // For example, hosts A(a1,a2,a3) and B(b1) give a1, b1, a2, a3.
        while (lanes.isNotEmpty()) {
            val iterator = lanes.iterator()
            while (iterator.hasNext()) {
                val lane = iterator.next().value
                out.add(lane.removeFirst())
                if (lane.isEmpty()) iterator.remove()
            }
        }
        return out
    }

    /**
     * putIfAbsent keeps the first semaphore when two probes race, so all probes of a host share
     * one gate.
     */
    private fun gateFor(host: String): kotlinx.coroutines.sync.Semaphore =
        hostGates[host] ?: kotlinx.coroutines.sync.Semaphore(MAX_PER_HOST)
            .let { hostGates.putIfAbsent(host, it) ?: it }

    private fun tallyFor(host: String): HostTally =
        hostTally[host] ?: HostTally().let { hostTally.putIfAbsent(host, it) ?: it }

    /**
     * Хост отвечает другим: проб не меньше [HOST_SAMPLE_MIN], и ответили
     * не меньше [HOST_ANSWER_PERCENT] % из них.
     */
    private fun answersForItsOthers(host: String): Boolean {
        val tally = hostTally[host] ?: return false
        val answered = tally.answered.get()
        val examined = tally.silent.get() + answered
        // For example, 9 answered of 10 gives 900 >= 900, so the host passes; 8 of 10 fails. With
        // 9 probes in total the sample is too small, and the station is kept.
        if (examined < HOST_SAMPLE_MIN) return false
        return answered * 100L >= examined * HOST_ANSWER_PERCENT.toLong()
    }

    /** Счётчики обхода по хосту; пишутся параллельными пробами. */
    private class HostTally {
        val answered = AtomicInteger()
        val silent = AtomicInteger()

        fun record(replied: Boolean) {
            (if (replied) answered else silent).incrementAndGet()
        }
    }

    private enum class Verdict { ALIVE, RESTRICTED, DEAD, UNKNOWN, UNREACHABLE }

    /** [silentHosts] — хосты всех «тихих» потоков станции, по одному на каждый. */
    class Silence(val key: String, val hedged: Boolean, val silentHosts: List<String>)

    private companion object {
        const val TAG = "GreenLineHealth"
        const val MAX_PER_HOST = 3
        const val MAX_IN_FLIGHT = 12
        const val PROBE_BYTES = 2048L
        const val PROBE_TIMEOUT_SEC = 6L

        /** Доля отказавших, после которой обход считается сбойным. */
        const val DEAD_ALARM_PERCENT = 80

        const val HOST_SAMPLE_MIN = 10
        const val HOST_ANSWER_PERCENT = 90
    }
}
