package com.talvetor.tv.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.log10

// Local VU meter: observes PCM_16BIT samples and reports the window's peak
// dBFS on demand. isActive is true only for PCM_16BIT input; other
// encodings leave the processor inactive.
@UnstableApi
internal class PeakMeter : BaseAudioProcessor() {
	/**
	 * Lock object guarding peak and sawSamples between the audio thread and takePeakDb callers.
	 */
	private val window = Any()
	private var peak = 0
	private var sawSamples = false

	// Read outside the window lock, hence volatile.
	@Volatile
	private var measurable = false
	private var lastOut: ByteBuffer? = null

	override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
		measurable = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT
		// Unmeasurable input returns NOT_SET so the processor stays inactive;
		// measurable input passes through unchanged.
		return if (measurable) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET
	}

	@Deprecated("Deprecated in Java")
	override fun isActive(): Boolean = measurable && super.isActive()

	// Pure pass-through: this only observes the samples.
	override fun queueInput(inputBuffer: ByteBuffer) {
		if (!inputBuffer.hasRemaining()) return
		// Absolute reads bounded by limit; a trailing odd byte is not metered.
		val start = inputBuffer.position()
		val end = inputBuffer.limit()
		var max = 0
		var i = start
		// The condition needs two bytes before each read. Absolute reads leave the position
		// untouched for the copy below.
		while (i + 1 < end) {
			val s = inputBuffer.getShort(i).toInt()
			// abs(-32768) is 32768, which maps to exactly 0 dBFS.
			val a = abs(s)
			if (a > max) max = a
			i += 2
		}
		synchronized(window) {
			if (max > peak) peak = max
			sawSamples = true
		}
		// Pass through untouched.
		val length = end - start
		val buffer =
			if (inputBuffer === lastOut) {
				// The input is this processor's own previous output buffer,
				// which replaceOutputBuffer may reuse and clear; copy it out
				// first.
				val bytes = ByteArray(length)
				inputBuffer.get(bytes)
				val out = replaceOutputBuffer(length)
				out.put(bytes)
				out.flip()
				lastOut = out
				return
			} else {
				replaceOutputBuffer(length)
			}
		// Copying advances the input position to its limit, which marks the input as consumed.
		buffer.put(inputBuffer)
		buffer.flip()
		lastOut = buffer
	}

	// Atomically take-and-reset the window peak. null = metering unmeasurable
	// for this chain or no samples observed since last take.
	fun takePeakDb(): Float? {
		// This check runs before taking the lock.
		if (!measurable) return null
		val peakNow: Int
		synchronized(window) {
			if (!sawSamples) return null
			peakNow = peak
			peak = 0
			sawSamples = false
		}
		// An all-zero window reports minus infinity rather than taking a log of zero.
		if (peakNow == 0) return Float.NEGATIVE_INFINITY
		// 32768 as 16-bit full scale.
		return (20f * log10(peakNow / 32768f))
	}

	// Reset accumulated peak state.
	fun clear() {
		synchronized(window) {
			peak = 0
			sawSamples = false
		}
	}

	override fun onFlush() {
		clear()
	}

	override fun onReset() {
		clear()
		// takePeakDb returns null until the processor is configured again with PCM_16BIT.
		measurable = false
	}
}
