/*
 * Wraps a delegate AudioSink so it only ever accepts raw PCM. Format queries, offload support,
 * configuration and offload mode are overridden to enforce that, and every other call forwards to
 * the delegate unchanged.
 */
package com.talvetor.tv.player

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

// Accepts only decoded PCM: no passthrough formats and no offload.
@UnstableApi
internal class PcmOnlyAudioSink(
	delegate: AudioSink,
) : ForwardingAudioSink(delegate) {
	/**
	 * Non-PCM is refused even where the delegate could pass it through, and PCM still needs the
	 * delegate's own support.
	 */
	override fun supportsFormat(format: Format): Boolean =
		MimeTypes.AUDIO_RAW == format.sampleMimeType && super.supportsFormat(format)

	override fun getFormatSupport(format: Format): Int =
		if (MimeTypes.AUDIO_RAW == format.sampleMimeType) {
			super.getFormatSupport(format)
		} else {
			AudioSink.SINK_FORMAT_UNSUPPORTED
		}

	override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport =
		AudioOffloadSupport.DEFAULT_UNSUPPORTED

	@Throws(AudioSink.ConfigurationException::class)
	override fun configure(
		audioSinkConfig: AudioSink.AudioSinkConfig,
	) {
		// Rejects a non-PCM format before the delegate is configured, so the delegate never sees
		// it.
		if (MimeTypes.AUDIO_RAW != audioSinkConfig.format.sampleMimeType) {
			throw AudioSink.ConfigurationException(
				"PCM required by requested audio settings",
				audioSinkConfig.format,
			)
		}
		super.configure(audioSinkConfig)
	}

	/**
	 * Whatever mode the player asks for, the delegate is always told that offload is disabled.
	 */
	override fun setOffloadMode(offloadMode: Int) {
		super.setOffloadMode(AudioSink.OFFLOAD_MODE_DISABLED)
	}
}
