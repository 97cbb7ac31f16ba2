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

    // lambda-34200545
    val lambda34200545: @Composable (LazyItemScope.() -> Unit) =
        { SectionHeader("Звук и субтитры") }

    // lambda-854167975
    val lambda854167975: @Composable (LazyItemScope.() -> Unit) =
        { SectionDivider() }

    // lambda-731264038
    val lambda731264038: @Composable (LazyItemScope.() -> Unit) =
        { SectionHeader("Картинка") }

    // lambda-362552227
    val lambda362552227: @Composable (LazyItemScope.() -> Unit) =
        { SectionDivider() }

    // lambda-239648290
    val lambda239648290: @Composable (LazyItemScope.() -> Unit) =
        { SectionHeader("Этот канал") }

    // lambda-125862809
    val lambda125862809: @Composable (LazyItemScope.() -> Unit) =
        { SectionDivider() }

    // lambda-774467608
    val lambda774467608: @Composable (AnimatedVisibilityScope.() -> Unit) =
        {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.78f))
            )
        }
}
