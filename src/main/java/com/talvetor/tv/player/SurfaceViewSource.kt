/*
 * Adapts a SurfaceView to SampledSurface: surface holder lifecycle events become
 * surfaceReady/surfaceLost calls, and frames are copied into a bitmap with PixelCopy. The
 * callbacks map pairs each listener with the holder callback created for it, so unwatch removes
 * exactly the callback that watch added.
 */
package com.talvetor.tv.player

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceHolder
import android.view.SurfaceView

/** [SampledSurface] backed by a [SurfaceView]; [watch] registers one holder callback per listener. */
class SurfaceViewSource(val view: SurfaceView) : SampledSurface {
    override val isValid: Boolean
        get() = view.holder.surface?.isValid == true

    /**
     * PixelCopy delivers its result through this handler, so done runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val callbacks = HashMap<SampledSurface.Listener, SurfaceHolder.Callback>()

    override fun watch(listener: SampledSurface.Listener) {
        val cb =
            object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    listener.surfaceReady()
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    // A size or format change re-reports readiness from the surface's current
                    // validity.
                    if (holder.surface?.isValid == true) listener.surfaceReady() else listener.surfaceLost()
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    listener.surfaceLost()
                }
            }
        callbacks[listener] = cb
        view.holder.addCallback(cb)
    }

    override fun unwatch(listener: SampledSurface.Listener) {
        callbacks.remove(listener)?.let { view.holder.removeCallback(it) }
    }

    override fun copy(into: FrameTarget, done: (Int) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // into must be a BitmapTarget; any other FrameTarget fails the cast.
            PixelCopy.request(view, (into as BitmapTarget).bitmap, { result -> done(result) }, main)
        } else {
            // Below API 24 PixelCopy is unavailable, so done is called at once with an error code.
            done(PixelCopy.ERROR_UNKNOWN)
        }
    }
}
