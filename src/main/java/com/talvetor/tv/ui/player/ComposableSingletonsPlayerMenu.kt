/*
 * Each field is one composable lambda built once when the object initialises, so every use shares
 * that instance; section lambdas take LazyItemScope for lazy-list items, the scrim
 * AnimatedVisibilityScope.
 */
package com.talvetor.tv.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Non-capturing composable lambdas used by PlayerMenu.kt: section headers, section
 * dividers and the dimming scrim.
 */
object ComposableSingletonsPlayerMenu {

    /**
     * Header labels are fixed strings, so the lambda reads no outside state.
     */
    val lambdaSoundSection: @Composable (LazyItemScope.() -> Unit) =
        { SectionHeader("Звук и субтитры") }

    /**
     * The divider lambdas share one body but stay separate fields, one per section.
     */
    val lambdaSoundDivider: @Composable (LazyItemScope.() -> Unit) =
        { SectionDivider() }

    val lambdaPictureSection: @Composable (LazyItemScope.() -> Unit) =
        { SectionHeader("Картинка") }

    val lambdaPictureDivider: @Composable (LazyItemScope.() -> Unit) =
        { SectionDivider() }

    val lambdaChannelSection: @Composable (LazyItemScope.() -> Unit) =
        { SectionHeader("Этот канал") }

    val lambdaChannelDivider: @Composable (LazyItemScope.() -> Unit) =
        { SectionDivider() }

    /**
     * At alpha 0.78 the scrim dims heavily, compared with 0.25 in the overlay scrim.
     */
    val lambdaScrim: @Composable (AnimatedVisibilityScope.() -> Unit) =
        {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.78f))
            )
        }
}
