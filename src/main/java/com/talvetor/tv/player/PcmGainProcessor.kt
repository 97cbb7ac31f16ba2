package com.talvetor.tv.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.math.roundToInt

// Applies gainDb dB of gain to PCM_16BIT/PCM_FLOAT samples, clamping to
// full scale. Remainder bytes that do not form a whole frame are held and
// recombined with the next buffer's first bytes, never copied through
// ungained; only a partial frame still held at end-of-stream is discarded.
@UnstableApi
internal class PcmGainProcessor(
	val gainDb: Int,
) : BaseAudioProcessor() {
	init {
		// Only 0 to 12 dB is accepted, so the multiplier stays between 1.0 and about 3.98 and
		// samples are never attenuated.
		require(gainDb in 0..12)
	}

	/**
	 * Converts dB to a linear amplitude factor. For example, 6 dB gives 10^0.3 ≈ 1.995 and 12 dB
	 * gives ≈ 3.981.
	 */
	private val multiplier = 10.0.pow(gainDb / 20.0)

	/**
	 * Bytes of an incomplete frame dropped at the last end-of-stream; reset
	 * to 0 on flush and reset.
	 */
	var discardedPartialBytes = 0
		private set

	private var carry = ByteArray(0)

	@Throws(AudioProcessor.UnhandledAudioFormatException::class)
	override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
		// Held bytes were framed for the old format, so they are dropped on reconfigure rather
		// than mixed into the new one.
		carry = ByteArray(0)
		if (inputAudioFormat.encoding !in
			setOf(C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT)
		) {
			throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
		}
		val channelCount = inputAudioFormat.channelCount
		if (channelCount !in 1..32) {
			throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
		}
		return inputAudioFormat // passthrough
	}

	override fun queueInput(inputBuffer: ByteBuffer) {
		if (!inputBuffer.hasRemaining()) return
		val carried = carry.size
		val total = carried + inputBuffer.remaining()
		val window = ByteArray(total)
		carry.copyInto(window)
		inputBuffer.get(window, carried, inputBuffer.remaining())

		// onConfigure admits only PCM_16BIT or PCM_FLOAT, so anything that is not float is 16-bit
		// here.
		val bytesPerSample = if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) 4 else 2
		val frameBytes = inputAudioFormat.channelCount * bytesPerSample
		// Rounds down to whole frames. For stereo 16-bit, frameBytes is 4, so a 10-byte window
		// gives usable 8 and carries 2 bytes.
		val usable = (total / frameBytes) * frameBytes
		carry = window.copyOfRange(usable, total)
		if (usable == 0) return // partial frame held for the next boundary

		// Sample = scalar type: SHORT on the 16-bit path, FLOAT on the float
		// path.
		val inShort = ByteBuffer.wrap(window, 0, usable).order(ByteOrder.nativeOrder())
		// The output format equals the input format, so the output is exactly as many bytes as the
		// whole frames consumed.
		val outBuf = replaceOutputBuffer(usable).order(ByteOrder.nativeOrder())
		if (bytesPerSample == 2) {
			while (inShort.hasRemaining()) {
				// Rounding happens before clamping. At 6 dB, 20000 becomes 39905, which clamps to
				// 32767.
				val v = (inShort.short * multiplier).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
				outBuf.putShort(v.toShort())
			}
		} else {
			// NaN becomes silence and ±Inf full scale before gain is applied.
			while (inShort.hasRemaining()) {
				val f = inShort.getFloat()
				val sample = when {
					f.isNaN() -> 0.0
					f == Float.POSITIVE_INFINITY -> 1.0
					f == Float.NEGATIVE_INFINITY -> -1.0
					else -> f.toDouble()
				}
				val scaled = (sample * multiplier).coerceIn(-1.0, 1.0)
				outBuf.putFloat(scaled.toFloat())
			}
		}
		// Makes the bytes just written readable by the next stage.
		outBuf.flip()
	}

	override fun onQueueEndOfStream() {
		// End of stream: any trailing partial frame is discarded and counted.
		discardedPartialBytes = carry.size
		carry = ByteArray(0)
	}

	override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
		carry = ByteArray(0)
		discardedPartialBytes = 0
	}

	override fun onReset() {
		carry = ByteArray(0)
		discardedPartialBytes = 0
	}
}
