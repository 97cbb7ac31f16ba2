package com.talvetor.tv.player

/**
 * A surface whose frames can be copied for sampling.
 */
interface SampledSurface {
    /** Copy a frame into [into] and report an integer result to [done]. */
    fun copy(into: FrameTarget, done: (Int) -> Unit)
    val isValid: Boolean
    fun watch(listener: Listener)
    fun unwatch(listener: Listener)
    interface Listener {
        fun surfaceReady()
        fun surfaceLost()
    }
}
