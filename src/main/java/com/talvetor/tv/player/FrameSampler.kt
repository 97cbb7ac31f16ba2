package com.talvetor.tv.player

import android.os.Build
import android.os.Handler
import android.view.PixelCopy
import android.view.SurfaceView

/**
 * Copies small frames of the video surface for still-picture detection. One copy is in flight at
 * a time; each result carries the generation it was requested with, and results of a copy
 * started before [invalidate], [attach] or [detach] are dropped.
 */
class FrameSampler(
    private val main: Handler,
    private val onSampled: (generation: Long, hash: Long, brightness: Int) -> Unit,
    private val onUnavailable: (generation: Long) -> Unit,
    private val onSurfaceLost: () -> Unit,
) : SampledSurface.Listener {
    private var surface: SampledSurface? = null
    private val target = BitmapTarget()
    private val gray = IntArray(StillDetector.HASH_WIDTH * StillDetector.HASH_HEIGHT)
    private var epoch = 0

    var inFlight = false
        private set

    /** Why the last request gave no frame. */
    var lastReason: String? = null
        private set

    /** Binds to [view]; true when the binding changed. */
    fun attach(view: SurfaceView): Boolean {
        if ((surface as? SurfaceViewSource)?.view === view) return false
        detach()
        surface = SurfaceViewSource(view).also { it.watch(this) }
        return true
    }

    /** Unbinds the surface; true when one was bound. */
    fun detach(): Boolean {
        val old = surface ?: return false
        old.unwatch(this)
        surface = null
        invalidate()
        return true
    }

    /** PixelCopy needs API 24 and a bound surface. */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && surface != null

    /** Starts one copy; false when none could start. */
    fun request(generation: Long): Boolean {
        val source = surface
        lastReason = when {
            inFlight -> "busy"
            source == null -> "no surface"
            !source.isValid -> "surface not valid"
            else -> null
        }
        if (lastReason != null || source == null) return false
        inFlight = true
        val ticket = epoch
        source.copy(target) { result ->
            main.post {
                if (ticket != epoch) return@post
                inFlight = false
                if (result != PixelCopy.SUCCESS) {
                    lastReason = "copy failed ($result)"
                    onUnavailable(generation)
                } else {
                    target.readGray(gray)
                    onSampled(generation, StillDetector.dHash(gray), StillDetector.brightness(gray))
                }
            }
        }
        return true
    }

    /** Drops the copy in flight, if any. */
    fun invalidate() {
        epoch++
        inFlight = false
    }

    override fun surfaceReady() {
        lastReason = null
    }

    override fun surfaceLost() {
        invalidate()
        lastReason = "surface lost"
        onSurfaceLost()
    }

    companion object {
        /** Width of the pixels [downsample] reads: [BitmapTarget]'s bitmap. */
        private const val SOURCE_WIDTH = 32

        /** Averages the luma of ARGB [pixels] into the [StillDetector] grid [gray] (row by row). */
        fun downsample(pixels: IntArray, gray: IntArray) {
            val height = pixels.size / SOURCE_WIDTH
            val cols = StillDetector.HASH_WIDTH
            val rows = gray.size / cols
            for (row in 0 until rows) {
                val y0 = row * height / rows
                val y1 = maxOf(y0 + 1, (row + 1) * height / rows)
                for (col in 0 until cols) {
                    val x0 = col * SOURCE_WIDTH / cols
                    val x1 = maxOf(x0 + 1, (col + 1) * SOURCE_WIDTH / cols)
                    var sum = 0
                    for (y in y0 until y1) for (x in x0 until x1) {
                        val p = pixels[y * SOURCE_WIDTH + x]
                        sum += (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                    }
                    gray[row * cols + col] = sum / ((y1 - y0) * (x1 - x0))
                }
            }
        }
    }
}
