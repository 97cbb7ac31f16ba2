/*
 * Renderer factory that gives the player an audio sink with a peak meter and a PCM gain stage, and
 * picks extension renderer use from the audio decoder setting. PlayerController.renderersFactory
 * builds it from the current settings, so changes to them take effect only on a new player.
 */
package com.talvetor.tv.player

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.SettingsState

class PlayerRenderersFactory(
    mode: DecoderMode,
    private val audio: SettingsState,
    private val controller: PlayerController,
    private val forcePcm: Boolean,
    context: Context,
) : VisionRenderersFactory(context, mode) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Float output only without gain, since the gain processor works on PCM.
        val sink = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput && audio.audioGainDb == 0)
            .setAudioProcessorChain(
                DefaultAudioSink.DefaultAudioProcessorChain(
                    controller.peakMeter,
                    PcmGainProcessor(audio.audioGainDb),
                ),
            ).build()
        // forcePcm is true when passthrough is off, gain is positive or the audio decoder is not
        // AUTO; the sink is then wrapped in PcmOnlyAudioSink.
        return if (forcePcm) PcmOnlyAudioSink(sink) else sink
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // AUTO allows extension decoders below the platform ones, SOFTWARE_MEDIACODEC turns
        // extensions off, and FFMPEG prefers them; the extensionRendererMode passed in is replaced
        // by this choice.
        val mode = when (audio.audioDecoder) {
            AudioDecoderMode.AUTO -> EXTENSION_RENDERER_MODE_ON
            AudioDecoderMode.SOFTWARE_MEDIACODEC -> EXTENSION_RENDERER_MODE_OFF
            AudioDecoderMode.FFMPEG -> EXTENSION_RENDERER_MODE_PREFER
        }
        super.buildAudioRenderers(
            context, mode, mediaCodecSelector, enableDecoderFallback,
            audioSink, eventHandler, eventListener, out,
        )
    }
}
