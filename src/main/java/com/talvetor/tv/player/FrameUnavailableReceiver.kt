/*
 * Function object of one argument that passes a generation number on to
 * PlayerController.onFrameUnavailable when the frame sampler has no frame to give.
 */
package com.talvetor.tv.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FrameUnavailableReceiver(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        PlayerController::class.java,
        "onFrameUnavailable",
        "onFrameUnavailable(J)V",
        0,
    ),
    (Long) -> Any? {
    override fun invoke(generation: Long) {
        (receiver as PlayerController).onFrameUnavailable(generation)
    }
}
