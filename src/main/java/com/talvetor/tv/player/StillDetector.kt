package com.talvetor.tv.player

/**
 * Decide whether a stream is stuck.
 *
 * A stream counts as stuck when bright frames keep hashing within [maxDistance] of an anchor
 * frame for [stillSeconds] while the audio stays silent.
 */
class StillDetector(
    private val stillSeconds: Int = STILL_SECONDS,
    private val maxDistance: Int = MAX_DISTANCE,
    /** At or below this a frame counts as black, whatever the hash did. */
    private val minBrightness: Int = MIN_BRIGHTNESS,
    /** A known peak level below this counts as silence. */
    private val silenceDb: Float = SILENCE_DB
) {
    private var anchor: Long? = null
    private var anchoredAtMs = 0L

    /** Whether [hash] has now stood still long enough to call the stream stuck. */
    fun feed(hash: Long, brightness: Int, peakDb: Float?, atMs: Long): Boolean {
        // Only a bright, silent frame keeps the watch going; anything else starts over.
        fun runningDry() = peakDb != null && peakDb < silenceDb
        if (brightness <= minBrightness || !runningDry()) {
            reset()
            return false
        }
        val locked = anchor
        // A frame more than maxDistance bits from the anchor becomes the new anchor and restarts
        // the clock. Small changes never move the anchor.
        if (locked == null || hamming(locked, hash) > maxDistance) {
            anchor = hash
            anchoredAtMs = atMs
            return false
        }
        // Elapsed time, not sample count.
        return atMs - anchoredAtMs >= stillSeconds * 1000L
    }

    fun reset() {
        anchor = null
        anchoredAtMs = 0L
    }

    companion object {
        const val STILL_SECONDS = 15
        const val MAX_DISTANCE = 6

        const val MIN_BRIGHTNESS = 16
        const val SILENCE_DB = -50f

        const val HASH_WIDTH = 9
        const val HASH_HEIGHT = 8

        /**
         * Difference hash, 64 bits, of a 9×8 grid of gray samples.
         */
        fun dHash(gray: IntArray): Long {
            require(gray.size == HASH_WIDTH * HASH_HEIGHT) { "expected ${HASH_WIDTH * HASH_HEIGHT} samples, got ${gray.size}" }
            var bits = 0L
            for (row in 0 until HASH_HEIGHT) {
                for (column in 0 until HASH_WIDTH - 1) {
                    val i = row * HASH_WIDTH + column
                    // Bit set where the right neighbour is brighter.
                    bits = (bits shl 1) or if (gray[i + 1] > gray[i]) 1L else 0L
                }
            }
            return bits
        }

        fun hamming(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

        /**
         * This is an integer mean, rounded down. An empty array gives 0, which counts as black.
         */
        fun brightness(gray: IntArray): Int =
            if (gray.isEmpty()) 0 else gray.sum() / gray.size

        /**
         * Always 16 lowercase hex digits.
         */
        fun hex(hash: Long) = java.lang.Long.toHexString(hash).padStart(16, '0')
    }
}
