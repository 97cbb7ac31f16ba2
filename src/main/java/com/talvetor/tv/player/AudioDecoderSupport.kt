/*
 * Reports whether the current track's sample MIME type can be decoded by a non-hardware Android
 * MediaCodec decoder and by the FFmpeg extension, plus a user-facing reason. Without a format,
 * both flags are null, meaning support is not known yet.
 */
package com.talvetor.tv.player

import androidx.media3.common.Format
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

object AudioDecoderSupport {
    data class Availability(
        val androidSoftware: Boolean?,
        val ffmpeg: Boolean?,
        val reason: String,
    )

    fun current(format: Format?): Availability {
        val mime = format?.sampleMimeType
            ?: return Availability(null, null, "Поддержка определяется после запуска")
        /**
         * Any DRM init data marks the track as encrypted, which rules out FFmpeg below.
         */
        val encrypted = format.drmInitData != null
        val android = try {
            MediaCodecUtil.getDecoderInfos(mime, encrypted, false)
                .any { !it.hardwareAccelerated }
        } catch (e: Exception) {
            // A failed codec query counts as unsupported rather than unknown.
            false
        }
        val ffmpeg = try {
            !encrypted && FfmpegLibrary.isAvailable() && FfmpegLibrary.supportsFormat(mime)
        } catch (e: LinkageError) {
            false
        }
        val description = if (encrypted) {
            "FFmpeg не поддерживает защищённую дорожку"
        } else {
            "Поддержка текущей дорожки: $mime"
        }
        return Availability(android, ffmpeg, description)
    }
}
