package com.talvetor.tv.player

import android.graphics.Bitmap
import com.talvetor.tv.data.model.playbackKey

/**
 * What the player shows: written by [PlayerController], read by the UI.
 * [error] is the banner text; [failure] the classified playback failure, [requestFailure] a
 * request refused before the player was touched.
 */
data class PlayerUiState(
    val target: PlayTarget? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val error: String? = null,
    val failure: PlaybackFailure? = null,
    val requestFailure: PlaybackFailure? = null,
    val statusMessage: String? = null,
    val healthError: String? = null,
    val recovery: PlaybackRecovery? = null,
    val engineWarning: String? = null,
    val retry: Int = 0,
    val starting: Boolean = false,
    val active: Boolean = false,
    val playerReady: Boolean = false,
    val videoPresented: Boolean = false,
    val staleOk: Boolean = false,
    val localPlayback: Boolean = false,
    val localBuffer: Boolean = false,
    val localBufferActive: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val frameRate: Float = 0f,
    val videoBitrate: Int = 0,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val videoQuality: VideoQualityPreference = VideoQualityPreference.Auto,
    val qualityNotice: String? = null,
    val isResolvingVariant: Boolean = false,
    val selectedVideoTrack: TrackOption? = null,
    val audioTracks: List<TrackOption> = emptyList(),
    val textTracks: List<TrackOption> = emptyList(),
    val videoTracks: List<TrackOption> = emptyList(),
    val subtitlesOff: Boolean = false,
    val videoEffect: String? = null,
    val loudnessLevel: Float = 0f,
    val deviceInfo: String? = null,
    val stillImage: Bitmap? = null,
) {
    val channelId: String? get() = target?.channel?.id

    /** Height of the picture as a label ("720p"), empty while unknown. */
    val quality: String get() = if (height > 0) "${height}p" else ""

    /** Id of the row variant whose stream the target carries. */
    val variantId: String?
        get() = target?.channel?.let { c -> c.variants.firstOrNull { it.playbackKey() == c.playbackKey() }?.id }
}
