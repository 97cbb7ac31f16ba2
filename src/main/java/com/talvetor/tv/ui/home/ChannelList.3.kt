package com.talvetor.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.KeyboardLayout
import com.talvetor.tv.ui.components.TvKeyboard
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * The fixed width bounds the whole column, so the long hint wraps to the keyboard's width and does
 * not stretch the overlay.
 */
private val RENAME_GRID_WIDTH = 474.dp

/**
 * Содержимое overlay переименования: заголовок, подсказка и клавиатура,
 * фокус которой задаётся через [keyboardFocus]. Действие клавиатуры передаёт
 * текущий текст в [onSave].
 */
@Composable
private fun BoxScope.GroupRenameContent(
    tab: GroupTab,
    state: MutableState<String>,
    keyboardFocus: FocusRequester,
    onSave: (String?) -> Unit,
) {
    Column(
        modifier = Modifier.padding(GlDims.space5).width(RENAME_GRID_WIDTH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText("Переименовать категорию", style = Gl.type.headline, color = Gl.colors.textHigh)
        Spacer(Modifier.height(GlDims.space1))
        GlText(
            text = "«${tab.title}» — одинаковые имена объединяют категории разных плейлистов · пустое имя вернёт исходное · НАЗАД — отмена",
            style = Gl.type.label,
            color = Gl.colors.textLow,
        )
        Spacer(Modifier.height(GlDims.space4))

        val text = getGroupRenameText(state)
        val type = KeyboardLayout.Text
        // Passed as the keyboard's item height for each of the 12 columns.
        val cellHeight = 34.dp

        // onAction reads the state again instead of using text, so the saved value is whatever the
        // keyboard last wrote, even if this composition has not yet seen the latest edit.
        TvKeyboard(
            text = text,
            onTextChange = { setGroupRenameText(state, it) },
            layout = type,
            columns = 12,
            itemHeight = cellHeight,
            focusRequester = keyboardFocus,
            onAction = { onSave(getGroupRenameText(state)) },
        )
    }
}
