package com.talvetor.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * The BoxScope receiver means this can only be called inside a Box.
 */
@Composable
private fun BoxScope.ActionSheetItemContent(
    action: SheetAction,
    focused: Boolean,
) {
    val space = GlDims
    val type = Gl.type
    val colors = Gl.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = space.space4, vertical = space.space3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            text = action.label,
            style = type.title,
            color = colors.textHigh,
        )

        // With a null note neither the spacer nor the second text is emitted, so the item is a
        // single title line.
        action.note?.let { note ->
            Spacer(Modifier.height(space.space1))
            GlText(
                text = note,
                style = type.label,
                color = if (focused) colors.textMid else colors.textLow,
                maxLines = 2,
            )
        }
    }
}

/** Готовый набор действий для канала. */
@Composable
fun ChannelActionSheet(
    channel: Channel,
    favorite: Boolean,
    hidden: Boolean,
    onFavorite: () -> Unit,
    onToggleHidden: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each label describes the action from the current state, so the same onFavorite and
    // onToggleHidden callbacks serve both directions.
    ActionSheet(
        title = channel.name,
        subtitle = "Канал ${channel.number} · НАЗАД — отмена",
        actions = listOf(
            SheetAction(
                label = if (favorite) "Убрать из избранного" else "В избранное",
                note = null,
                onClick = onFavorite,
            ),
            SheetAction(
                label = if (hidden) "Включить канал" else "Отключить канал",
                note = if (hidden) {
                    "Канал вернётся во все свои категории и в поиск"
                } else {
                    "Канал уйдёт из всех вкладок и из поиска в категорию «Отключенные» — " +
                        "оттуда его можно включить обратно"
                },
                onClick = onToggleHidden,
            ),
        ),
        onCancel = onCancel,
        modifier = modifier,
    )
}

/** Действия с выделенной подкатегорией. */
@Composable
fun GroupActionSheet(
    tab: GroupTab,
    protected: Boolean,
    onProtection: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The protection note stays the same whether PIN protection is being added or removed.
    ActionSheet(
        title = tab.title,
        subtitle = "${tab.count} каналов · НАЗАД — отмена",
        actions = listOf(
            SheetAction(
                label = if (protected) "Снять PIN-защиту" else "Защитить категорию PIN-кодом",
                note = "Требуется текущий общий PIN",
                onClick = onProtection,
            ),
            SheetAction(
                label = "Переименовать",
                note = "Одинаковые имена объединяют категории разных плейлистов",
                onClick = onRename,
            ),
            SheetAction(
                label = "Переместить",
                note = "ВЛЕВО и ВПРАВО двигают категорию по ряду, ОК — готово",
                onClick = onMove,
            ),
        ),
        onCancel = onCancel,
        modifier = modifier,
    )
}
