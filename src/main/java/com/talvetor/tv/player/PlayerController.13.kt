package com.talvetor.tv.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import com.talvetor.tv.core.GreenLineServer
import com.talvetor.tv.core.Http
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaybackKey
import com.talvetor.tv.data.model.playbackKey
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class PlayerController(private val context: Context) {

    private var _player: ExoPlayer? = null
    private var committedMediaSource: MediaSource? = null
    private var deliveryRenewAsked = false
    private var onDeliveryExpired: ((PlayTarget) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(PlayerUiState())
    private val playToken = AtomicInteger()
    private var parentalAllowed: (Channel) -> Boolean = { true }

    private var failoverRow: Channel? = null

    private var variantCursor = 0
    private var walkRounds = 0

    fun hasTried(target: PlayTarget, stream: Channel): Boolean {
        if (target !is PlayTarget.Live) return false
        val row = failoverRow ?: target.channel
        val key = stream.playbackKey()
        // A stream counts as tried if it failed before or sits at or before the cursor. With
        // cursor 1, variants 0 and 1 count.
        return key in failedKeys || row.variants.take(variantCursor + 1).any { it.playbackKey() == key }
    }

    fun pendingFailover(): PlayTarget.Live? {
        if (failoverJob?.isActive != true) return null
        val row = failoverRow ?: return null
        val stream = row.variants.getOrNull(variantCursor) ?: return null
        return withStream(row, stream)
    }

    fun variantTarget(row: Channel, stream: Channel): PlayTarget.Live = withStream(row, stream)

    /**
     * The row keeps its identity, while every delivery field comes from the chosen stream.
     */
    private fun withStream(row: Channel, stream: Channel): PlayTarget.Live = PlayTarget.Live(
        row.copy(
            url = stream.url, playlistId = stream.playlistId, headers = stream.headers,
            userAgent = stream.userAgent, referer = stream.referer,
            drm = stream.drm, manifestMime = stream.manifestMime,
            forcedEngine = stream.forcedEngine, catchup = stream.catchup,
            tvgShiftMinutes = stream.tvgShiftMinutes,
            qualityRank = stream.qualityRank, serverStreamId = stream.serverStreamId,
        ),
    )

    private var failoverJob: Job? = null
    private val failedKeys = LinkedHashSet<PlaybackKey>()

    suspend fun selectStream(row: Channel, stream: Channel) {
        if (!parentalAllowed(row) || !parentalAllowed(stream) || !sourceAllowed(stream)) return
        // The existing failover row is kept only if it is the same station and holds this stream.
        // Otherwise the given row starts a new walk.
        val sameChannel = failoverRow?.takeIf { sameStation(it, row) && it.variants.any { v ->
            v.playbackKey() == stream.playbackKey()
        } } ?: row
        failoverRow = sameChannel
        val index = sameChannel.variants.indexOfFirst { it.playbackKey() == stream.playbackKey() }
        // A stream missing from the row gives -1, which puts the cursor on the first variant.
        variantCursor = index.coerceAtLeast(0)
        play(withStream(sameChannel, stream), mute = (_player?.volume ?: 1f) <= 0f)
    }

    val activeStreamId: String?
        get() = failoverRow?.variants?.getOrNull(variantCursor)?.id

    private var retryCount = 0
    private var retryScheduled: Runnable? = null

    private fun fail(message: String) {
        cancelRetry()
        // If the stored failure belongs to the current target, its message is kept in place of the
        // generic one.
        val renewedFailure = _state.value.failure?.let { it.owner == _state.value.target } ?: false
        _state.value = _state.value.copy(
            playing = false,
            buffering = false,
            error = if (renewedFailure) _state.value.failure?.message ?: message else message,
            retries = 0,
        )
    }

    private fun deliveryExpired(error: PlaybackException): Boolean {
        // Renewal is offered at most once, only when a callback is set, and only for
        // GreenLineServer URLs answering 403 or 404.
        if (deliveryRenewAsked || onDeliveryExpired == null) return false
        val url = _state.value.target?.channel?.url.orEmpty()
        if (!GreenLineServer.isOurs(url)) return false
        return httpStatusOf(error) in setOf(403, 404)
    }

    private fun isRecoverable(error: PlaybackException): Boolean {
        val status = httpStatusOf(error)
        // An HTTP status decides alone: 408, 429 and any 5xx are retried, and every other status
        // fails at once.
        if (status != null) return status in setOf(408, 429) || status in 500..599
        // Online, an unresolved host means the address is gone, so it is not retried. Offline, the
        // error code decides.
        if (isOnline() && isUnresolvedHost(error.cause)) return false
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true
            else -> false
        }
    }

    private fun isConnectionRefused(root: Throwable?): Boolean {
        var c: Throwable? = root; var i = 0
        // The walk stops after 8 causes, so a long or looping cause chain cannot spin.
        while (c != null && i++ < 8) {
            if (c is java.net.ConnectException &&
                (c.message ?: "").contains("ECONNREFUSED")
            ) return true
            if (c is android.system.ErrnoException &&
                c.errno == android.system.OsConstants.ECONNREFUSED) return true
            c = c.cause
        }
        return false
    }

    private fun isUnresolvedHost(root: Throwable?): Boolean {
        var c: Throwable? = root; var i = 0
        while (c != null && i++ < 8) {
            // A DNS timeout anywhere above an UnknownHostException means the host is not reported
            // as unresolved.
            if (c is Http.DnsTimeoutException) return false
            if (c is java.net.UnknownHostException) return true
            c = c.cause
        }
        return false
    }

    // A validated network that is not behind a captive portal counts as online.
    private fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            // Without a ConnectivityManager, or when the query throws, the device is assumed
            // online. No active network or no capabilities counts as offline.
            as? ConnectivityManager ?: return true
        return runCatching {
            val net = cm.activeNetwork ?: return@runCatching false
            val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        }.getOrDefault(true)
    }

    private fun httpStatusOf(error: PlaybackException): Int? {
        var c: Throwable? = error.cause
        var i = 0
        while (c != null && i++ < 8) {
            if (c is HttpDataSource.InvalidResponseCodeException) return c.responseCode
            c = c.cause
        }
        return null
    }

    private fun describe(error: PlaybackException): String = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
            if (isUnresolvedHost(error.cause)) "Адрес потока больше не существует"
            else "Нет связи с потоком"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> when (httpStatusOf(error)) {
            401, 403 -> "Доступ к каналу закрыт"
            404, 410 -> "Канал больше не существует"
            else -> "Провайдер отклонил запрос"
        }
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "Формат не поддерживается декодером"
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "Провайдер отдал повреждённый поток"
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "Канал защищён DRM"
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "Канал больше не существует"
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "Доступ к каналу закрыт"
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "Провайдер отдал не поток"
        else -> "Ошибка воспроизведения"
    }

    private fun scheduleRetry() {
        cancelRetry()
        // The index is clamped, so retries beyond the table length keep using its last delay. With
        // four entries, the sixth retry uses entry 3.
        val delay = RETRY_DELAYS_MS[retryCount.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        // The count is raised after the delay is picked, so the first retry uses entry 0.
        retryCount++
        val reason = _state.value.failure?.message ?: "Нет связи с потоком"
        _state.value = _state.value.copy(playing = false, buffering = true, error = reason, retries = retryCount)
        val target = _state.value.target ?: return
        val mediaSource = committedMediaSource ?: return
        val token = playToken.get()
        val p = _player ?: return
        val task = object : Runnable {
            override fun run() {
                // The retry is dropped if a newer retry replaced it, a newer play started, the
                // player or committed source changed, or the target is no longer allowed.
                if (retryScheduled !== this || token != playToken.get() || _player !== p ||
                    committedMediaSource !== mediaSource || !preparedPlaybackAllowed(target)
                ) return
                val ready = p.playWhenReady
                // A player in STATE_ENDED gets the committed source set again before it is
                // prepared.
                if (p.playbackState == Player.STATE_ENDED) p.setMediaSource(mediaSource)
                preparePlayback(p, target, ready) { retryScheduled === this || (retryScheduled == null && token != playToken.get()) }
            }
        }
        retryScheduled = task
        main.postDelayed(task, delay)
    }

    private fun wrapToFirst() {
        // With no failover row there is nothing to walk, so the current source is retried instead.
        val row = failoverRow ?: return scheduleRetry()
        val first = row.variants.first()
        cancelRetry()
        // Full walks keep their own counter, so the delay between rounds backs off separately from
        // retryCount.
        val delay = RETRY_DELAYS_MS[walkRounds.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        walkRounds++
        android.util.Log.w("GreenLinePlayer", "all ${row.variants.size} streams of ${row.name} failed, round $walkRounds from the first")
        _state.value = _state.value.copy(playing = false, buffering = true, error = "Нет связи с потоком", retries = walkRounds)
        // Mute is read now, while the player still reflects the user's volume.
        val mute = (_player?.volume ?: 1f) <= 0f
        val token = playToken.get()
        val intendedTarget = _state.value.target
        val expectedMediaSource = committedMediaSource
        val wakeTarget = withStream(row, first)
        var task: Runnable? = null
        task = Runnable {
            // Like the single-stream retry, the wake-up is abandoned when a newer retry, play
            // token, target or committed source has taken over.
            if (retryScheduled !== task || playToken.get() != token || _state.value.target != intendedTarget ||
                committedMediaSource !== expectedMediaSource) return@Runnable
            scope.launch { play(wakeTarget, mute = mute) }
        }
        retryScheduled = task
        main.postDelayed(task, delay)
    }

}
