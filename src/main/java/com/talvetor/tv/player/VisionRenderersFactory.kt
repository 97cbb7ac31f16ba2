/*
 * Extends the default renderer factory so that, only in AUTO decoder mode and when Build.MODEL and
 * Build.DEVICE match VISION_MODEL and VISION_DEVICE, the plain MediaCodecVideoRenderer made by the
 * default factory is replaced by a VisionVideoRenderer. The replacement is built with the same
 * codec selector, fallback flag, joining time and event handler and listener. Every other mode or
 * device keeps the default renderers unchanged.
 */
package com.talvetor.tv.player

import android.content.Context
import android.os.Build
import android.os.Handler

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

import com.talvetor.tv.data.store.DecoderMode

import java.util.ArrayList

open class VisionRenderersFactory(
    context: Context,
    private val mode: DecoderMode,
) : DefaultRenderersFactory(context) {

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Only renderers appended by the super call, at indexes from sizeBefore onward, are
        // searched, so entries already in out are never replaced.
        val sizeBefore = out.size
        super.buildVideoRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            eventHandler, eventListener, allowedVideoJoiningTimeMs, out,
        )

        // Vision-specific renderer replacement is only active in AUTO mode on the Vision device.
        if (mode != DecoderMode.AUTO) return
        // Both values must match, so a device where either differs keeps the default renderer.
        if (Build.MODEL != VISION_MODEL || Build.DEVICE != VISION_DEVICE) return

        // 새로 추가된 MediaCodecVideoRenderer 만 VisionVideoRenderer 로 교체.
        val addedIdx = (sizeBefore until out.size)
            .firstOrNull { out[it]::class.java == MediaCodecVideoRenderer::class.java } ?: return

        // The exact class is matched rather than subclasses, so the renderer found here is a plain
        // MediaCodecVideoRenderer; if none was added, the method has already returned.
        val bad = out[addedIdx]
        val replacement = VisionVideoRenderer(
            MediaCodecVideoRenderer.Builder(context)
                .setCodecAdapterFactory(codecAdapterFactory)
                .setMediaCodecSelector(mediaCodecSelector)
                .setEnableDecoderFallback(enableDecoderFallback)
                .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                .setEventHandler(eventHandler)
                .setEventListener(eventListener)
                .setMaxDroppedFramesToNotify(50),
        )
        out[addedIdx] = replacement
        // The swapped-out renderer is no longer in out, so it is released here.
        bad.release()
    }

}
