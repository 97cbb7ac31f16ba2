/*
 * Wraps PlayerController.onFrameSampled as a three-argument function object, so the frame sampler
 * can hand a generation, frame hash and brightness back to the controller.
 */
package com.talvetor.tv.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FrameSampleReceiver(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        PlayerController::class.java,
        "onFrameSampled",
        "onFrameSampled(JJI)V",
        0,
    ),
    (Long, Long, Int) -> Any? {
    override fun invoke(generation: Long, hash: Long, brightness: Int) {
        (receiver as PlayerController).onFrameSampled(generation, hash, brightness)
    }
}
