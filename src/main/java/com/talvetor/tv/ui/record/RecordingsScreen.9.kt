package com.talvetor.tv.ui.record

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/** Пустой экран Записей — заглушка. */
@Composable
private fun EmptyRecordingsNotice() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GlText(
                text = "Записей пока нет",
                style = Gl.type.title,
                color = Gl.colors.textMid,
            )
            Spacer(Modifier.height(GlDims.space2))
            GlText(
                text = "Запись включается из меню плеера — ОК во весь экран; готовые записи появятся здесь",
                style = Gl.type.label,
                color = Gl.colors.textLow,
                maxLines = 2,
                align = TextAlign.Center,
            )
        }
    }
}

/** «запись/записи/записей» — по правилам русских числительных. */
private fun recordingsWord(count: Int): String {
    // Teens take the plural "записей" whatever the last digit, so 11, 112 and 114 skip the units
    // rule below; 21 and 101 still give "запись". A negative count keeps its sign under %, so -1
    // falls through to "записей".
    val lastTwo = count % 100
    if (lastTwo in 11..14) return "записей"
    return when (count % 10) {
        1 -> "запись"
        2, 3, 4 -> "записи"
        else -> "записей"
    }
}

/** Переводит фокус на цель с повторами на следующих кадрах (до 6 раз): requestFocus может бросить,
 *  пока цели нет в дереве, — ловим и повторяем. Останавливается, как только arrived() вернёт true. */
private suspend fun claimFocus(target: FocusRequester, arrived: () -> Boolean) {
    repeat(6) {
        // Each attempt waits a frame first, giving composition a chance to attach the target
        // before asking.
        withFrameNanos { }
        // The sixth request is never checked afterwards.
        if (arrived()) return
        runCatching { target.requestFocus() }
    }
}
