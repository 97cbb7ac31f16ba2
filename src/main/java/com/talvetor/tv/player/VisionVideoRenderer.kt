/*
 * Video renderer for the Vision device that puts software decoders first for interlaced SD H.264,
 * as judged by isVisionInterlacedAvc. It also refuses codec reuse when that judgment changes
 * between formats, so the decoder is chosen again with the right ordering.
 */
package com.talvetor.tv.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

internal class VisionVideoRenderer(builder: MediaCodecVideoRenderer.Builder) :
    MediaCodecVideoRenderer(builder) {

    override fun getDecoderInfos(
        selector: MediaCodecSelector,
        format: Format,
        requiresSecureDecoder: Boolean,
    ): List<MediaCodecInfo> {
        // Secure decode requests keep the selector's order unchanged.
        val decoders = super.getDecoderInfos(selector, format, requiresSecureDecoder)
        // interlaced SD AVC 는 소프트웨어 디코더를 우선한다.
        return if (!requiresSecureDecoder && isVisionInterlacedAvc(format)) {
            // True sorts first and the sort is stable, so [hwA, swB, hwC] becomes [swB, hwA, hwC].
            decoders.sortedByDescending { it.softwareOnly }
        } else decoders
    }

    override fun canReuseCodec(
        info: MediaCodecInfo,
        old: Format,
        new: Format,
        isAdaptiveFormatChange: Boolean,
    ): DecoderReuseEvaluation {
        // interlaced 판정이 바뀌면 디코더 우선순위가 달라지므로 codec 을 재사용하지 않는다.
        if (!info.secure && isVisionInterlacedAvc(old) != isVisionInterlacedAvc(new)) {
            // REUSE_RESULT_NO forces the codec to be released and selected again through
            // getDecoderInfos.
            return DecoderReuseEvaluation(info.name, old, new,
                DecoderReuseEvaluation.REUSE_RESULT_NO,
                DecoderReuseEvaluation.DISCARD_REASON_WORKAROUND)
        }

        return super.canReuseCodec(info, old, new, isAdaptiveFormatChange)
    }

}
