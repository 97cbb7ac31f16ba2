package com.talvetor.tv.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/** Motion tokens: easing curves and durations in milliseconds. */
object GlMotion {
    val emphasized = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val exit = CubicBezierEasing(0.4f, 0f, 1f, 1f)
    const val focus = 90
    const val panel = 200
    /**
     * Hiding chrome (220 ms) takes longer than showing it (160 ms).
     */
    const val chromeIn = 160
    const val chromeOut = 220
    const val stage = 300
}
