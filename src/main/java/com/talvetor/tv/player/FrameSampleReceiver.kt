package com.talvetor.tv.player

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to PlayerController.onFrameSampled taking two longs and an int.
 */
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
    /**
     * The receiver must be a PlayerController or this throws ClassCastException.
     */
    override fun invoke(p1: Long, p2: Long, p3: Int) {
        (receiver as PlayerController).onFrameSampled(p1, p2, p3)
    }
}
