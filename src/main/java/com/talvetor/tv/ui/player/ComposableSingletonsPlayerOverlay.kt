/*
 * Holds a single scrim lambda created once, so each use shares that instance; its
 * AnimatedVisibilityScope receiver fits animated-visibility content.
 */
package com.talvetor.tv.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Non-capturing composable lambdas used by PlayerOverlay.kt: the dimming scrim.
 */
object ComposableSingletonsPlayerOverlay {

    /**
     * At alpha 0.25 the scrim only lightly dims what lies behind it, compared with 0.78 in the
     * menu scrim.
     */
    val lambdaScrim: @Composable (AnimatedVisibilityScope.() -> Unit) =
        {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.25f))
            )
        }
}
