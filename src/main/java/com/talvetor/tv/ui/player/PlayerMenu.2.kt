package com.talvetor.tv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * Меню настроек плеера.
 */
@Composable
fun PlayerMenu(
    vm: MainViewModel,
    playerState: PlayerUiState,
    channel: Channel?,
    onClose: () -> Unit,
) {
    // Page stack with Root at the bottom. back() never drops the last entry, so the list is never
    // empty and pages.last() cannot fail.
    var pages by remember { mutableStateOf(listOf<MenuPage>(MenuPage.Root)) }
    val current = pages.last()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val rootFocus = remember { FirstFocus() }
    val pageFocus = remember { FirstFocus() }
    // Set only by openFromRoot. Deeper pages opened through openFromCard keep the anchor of the
    // root card they came from.
    var cardAnchorPx by remember { mutableFloatStateOf(0f) }
    var sheetOffsetPx by remember { mutableFloatStateOf(0f) }

    // Назад: снимает верхнюю страницу, с корня закрывает меню.
    fun back() {
        // Only pages above Root are popped; back from Root closes the whole menu instead.
        if (pages.size > 1) pages = pages.dropLast(1) else onClose()
    }

    // Переход с корня: запоминает позицию карточки и кладёт страницу в стопку.
    fun openFromRoot(page: MenuPage, anchorPx: Float, title: String) {
        cardAnchorPx = anchorPx
        pages = pages + page
    }

    // Переход со страницы раздела.
    fun openFromCard(page: MenuPage) {
        pages = pages + page
    }

    // While the menu is shown, system Back steps one page back instead of leaving the player.
    BackHandler { back() }

    // При смене страницы (кроме корня) фокус ставится на первую строку карточки.
    LaunchedEffect(current) {
        if (current is MenuPage.Root) return@LaunchedEffect
        claim(pageFocus)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.TopStart) {
        val stroke = Gl.colors.stroke
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(400.dp)
                .fillMaxHeight()
                .background(Gl.colors.canvasElevated)
                .drawBehind {
                    // A 1 px line at x = 0 along the full height marks the panel's left edge
                    // against the dimmed video.
                    drawLine(stroke,
                        start = Offset(0f, 0f),
                        end = Offset(0f, size.height),
                        strokeWidth = 1f)
                }
                .padding(
                    start = GlDims.space5,
                    top = GlDims.overscanV,
                    end = GlDims.overscanH,
                    bottom = GlDims.overscanV,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GlText("Настройки просмотра", style = Gl.type.headline, color = Gl.colors.textHigh)
            Spacer(Modifier.height(GlDims.space1))
            // With no channel an empty label is still drawn, so the header keeps the same height.
            GlText(channel?.name ?: "", style = Gl.type.label, color = Gl.colors.textLow)
            Spacer(Modifier.height(GlDims.space4))

            // weight(1f) gives the body all height left under the header.
            val pageModifier = Modifier.weight(1f).fillMaxWidth()
            MenuBody(
                pageModifier,
                { sheetOffsetPx = it },
                vm,
                playerState,
                channel,
                settings,
                pages,
                current,
                rootFocus,
                pageFocus,
                cardAnchorPx,
                sheetOffsetPx,
                ::openFromRoot,
                ::openFromCard,
                ::back,
                onClose,
            )
        }
    }
}
