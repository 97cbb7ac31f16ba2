/*
 * Combines audio settings with nullable decoder-support flags into an effective output route:
 * forced PCM, tunneling, decoder availability and a reason string. softwareOnly separately tells
 * whether a MIME type must use a software decoder under the chosen video and audio modes.
 */
package com.talvetor.tv.player

import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.SettingsState

object AudioOutputPolicy {
    data class Effective(
        val forcePcm: Boolean,
        val tunneling: Boolean,
        val decoderUnavailable: Boolean,
        val reason: String,
    )

    fun evaluate(
        s: SettingsState,
        softwareSupported: Boolean?,
        ffmpegSupported: Boolean?,
    ): Effective {
        val manualDecoder = s.audioDecoder != AudioDecoderMode.AUTO
        /**
         * AUTO always counts as supported, while a manual mode takes the passed flag, where null
         * means unknown.
         */
        val selectedSupported = when (s.audioDecoder) {
            AudioDecoderMode.AUTO -> true
            AudioDecoderMode.SOFTWARE_MEDIACODEC -> softwareSupported
            AudioDecoderMode.FFMPEG -> ffmpegSupported
        }
        /**
         * PCM is forced when passthrough is OFF, when the gain is positive, or when any manual
         * decoder is chosen.
         */
        val usePcm = s.audioPassthrough == AudioPassthroughMode.OFF ||
            s.audioGainDb > 0 || manualDecoder
        /**
         * The first matching branch wins, so decoder problems override the gain message. For
         * example, gain 3 with FFMPEG supported and tunneling on gives "PCM: усиление +3 дБ;
         * tunneling фактически выключен".
         */
        val reason = when {
            selectedSupported == false -> "Декодер недоступен для этой дорожки"
            selectedSupported == null -> "Поддержка декодера определяется после запуска"
            s.audioGainDb > 0 -> "PCM: усиление +${s.audioGainDb} дБ"
            manualDecoder -> "PCM: ${s.audioDecoder.title}"
            s.audioPassthrough == AudioPassthroughMode.OFF -> "PCM: passthrough выключен"
            else -> "Авто: маршрут выбирает Media3"
        } + if (usePcm && s.tunneling) "; tunneling фактически выключен" else ""
        return Effective(
            forcePcm = usePcm,
            tunneling = s.tunneling && !usePcm,
            decoderUnavailable = selectedSupported == false,
            reason = reason,
        )
    }

    /**
     * Returns true only for video with SOFTWARE or audio with SOFTWARE_MEDIACODEC; any other MIME
     * prefix gives false.
     */
    fun softwareOnly(mime: String, video: DecoderMode, audio: AudioDecoderMode): Boolean =
        (mime.startsWith("video/") && video == DecoderMode.SOFTWARE) ||
            (mime.startsWith("audio/") && audio == AudioDecoderMode.SOFTWARE_MEDIACODEC)
}
