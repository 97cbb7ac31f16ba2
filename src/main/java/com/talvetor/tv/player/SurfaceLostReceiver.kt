/*
 * Zero-argument function object that forwards a lost-surface notice from the frame sampler to
 * PlayerController.onSurfaceLost.
 */
package com.talvetor.tv.player

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SurfaceLostReceiver(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        PlayerController::class.java,
        "onSurfaceLost",
        "onSurfaceLost()V",
        0,
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as PlayerController).onSurfaceLost()
    }
}
