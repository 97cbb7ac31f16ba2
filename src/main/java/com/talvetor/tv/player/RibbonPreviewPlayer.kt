package com.talvetor.tv.player

import android.content.Context
import android.util.Log
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.playbackKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * A small, low-rate, persistent second player feeding the ribbon's preview.
 *
 * It is muted, has audio and text tracks disabled, caps video at 1024x576, prefers the lowest
 * bitrate and keeps only short buffers.
 */
class RibbonPreviewPlayer(
    private val context: Context,
    http: OkHttpClient,
    private val defaultAgent: () -> String,
) {

    // No call timeout: a live stream may stay open indefinitely.
    private val streamHttp: OkHttpClient =
        http.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()

    private val _playingKey = MutableStateFlow<String?>(null)
    val playingKey: StateFlow<String?> = _playingKey

    private var player: ExoPlayer? = null
    private var released = false
    private var currentKey: String? = null
    // Once set, stays set for this instance.
    var unavailable: Boolean = false
        private set

    fun show(stream: Channel, surface: TextureView) {
        if (released || unavailable) return
        // The player is built lazily on the first show. A build failure sets unavailable for good,
        // so every later show returns at once.
        val exo = player ?: build().onFailure {
            Log.w(TAG, "second player unavailable", it)
            unavailable = true
        }.getOrNull()?.also { player = it } ?: return
        val key = stream.playbackKey().toString()
        // Showing the same stream again while the player is not idle only rebinds the surface and
        // does not restart the stream. stop() nulls currentKey, so after a stop this never
        // matches.
        if (key == currentKey && exo.playbackState != Player.STATE_IDLE) {
            exo.setVideoTextureView(surface)
            return
        }
        // Cleared until the new stream renders its first frame.
        _playingKey.value = null
        // This is read by onRenderedFirstFrame, so it must be set before prepare.
        currentKey = key

        // Channel request headers, plus its referer
        val headers = buildMap<String, String> {
            putAll(stream.headers)
            stream.referer?.let { put("Referer", it) }
        }
        // A blank channel user agent counts as unset and falls back to defaultAgent().
        val userAgent = stream.userAgent?.ifBlank { null } ?: defaultAgent()
        val sources = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(
                context,
                OkHttpDataSource.Factory(streamHttp)
                    .setUserAgent(userAgent)
                    .setDefaultRequestProperties(headers),
            ),
        )
        val item = MediaItem.Builder().setUri(stream.url).apply {
            mimeFor(stream)?.let { setMimeType(it) }
        }.build()
        // A failure here goes through stop(), which nulls currentKey and playingKey, so the next
        // show prepares again.
        runCatching {
            exo.setVideoTextureView(surface)
            exo.setMediaSource(sources.createMediaSource(item))
            exo.prepare()
            exo.playWhenReady = true
        }.onFailure {
            Log.i(TAG, "preview prepare failed", it)
            stop()
        }
    }

    /** Unbind [surface] from the player if it is bound. */
    fun detach(surface: TextureView) {
        player?.clearVideoTextureView(surface)
    }

    /** Stop preview playback. An attached surface stays bound. */
    fun stop() {
        currentKey = null
        _playingKey.value = null
        player?.let { exo ->
            runCatching { exo.stop()
                exo.clearMediaItems() }
        }
    }

    fun release() {
        stop()
        // Errors from removing the listener or releasing are swallowed. The instance still ends up
        // released, and show() then does nothing.
        player?.let { exo -> runCatching { exo.removeListener(listener); exo.release() } }
        player = null
        released = true
    }

    private fun build(): Result<ExoPlayer> = runCatching {
        val tracks = DefaultTrackSelector(context).apply {
            // Only a video track is selected. Of those within 1024x576, the lowest bitrate one is
            // forced.
            parameters = buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setMaxVideoSize(1024, 576)
                .setForceLowestBitrate(true)
                .build()
        }
        // The buffer durations are: at least 1.5 s, at most 4 s, 0.5 s before starting and 0.5 s
        // again after a rebuffer.
        val load = DefaultLoadControl.Builder()
            // Short buffers keep preview traffic low.
            .setBufferDurationsMs(1_500, 4_000, 500, 500)
            .setBackBuffer(0, false)
            .build()
        ExoPlayer.Builder(context, DefaultRenderersFactory(context))
            .setTrackSelector(tracks)
            .setLoadControl(load)
            .build()
            .also { it.volume = 0f
                it.addListener(listener) }
    }

    /**
     * build() only runs from show(), after construction, so this property is already initialized
     * when build() reads it.
     */
    private val listener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // playingKey names a stream only once a frame of it has actually rendered.
            _playingKey.value = currentKey
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.i(TAG, "preview failed: ${error.errorCodeName}")
            // A decoder refusal disables the preview; other failures only stop it.
            if (error.errorCode in DECODER_REFUSALS) unavailable = true
            // The key is cleared, so a later show for the same stream prepares from scratch.
            stop()
        }
    }

    companion object {
        private const val TAG = "RibbonPreview"

        // Decoder error codes that mark the preview unavailable.
        private val DECODER_REFUSALS = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            4006,
        )

        /** MIME for a probed channel, else for a URL: probed first, then by extension, then unset. */
        internal fun mimeFor(stream: Channel): String? {
            // A probed MIME type wins over the URL extension.
            stream.manifestMime?.let { return it }
            // The query and fragment are dropped and the case folded, so ".../Live.M3U8?t=1"
            // yields ".m3u8" and HLS.
            val path = stream.url.substringBefore('?').substringBefore('#').lowercase()
            return when {
                path.endsWith(".m3u8") || path.endsWith(".m3u") ->
                    "application/x-mpegURL"
                path.endsWith(".mpd") -> "application/dash+xml"
                else -> null
            }
        }
    }
}
