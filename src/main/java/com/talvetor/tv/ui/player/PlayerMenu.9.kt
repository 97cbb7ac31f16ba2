package com.talvetor.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.player.TrackOption
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.home.qualityTag
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/**
 * Отслеживание позиции элемента в координатах родителя. Возвращает модификатор для элемента и лямбду,
 * отдающую его текущую координату y (0, пока положение ещё неизвестно).
 */
@Composable
private fun rememberAnchorTracker(): Pair<Modifier, () -> Float> {
    val anchorState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Runs after each layout pass that moves the element, replacing the stored coordinates.
    val modifier = Modifier.onGloballyPositioned { anchorState.value = it }
    // The lambda reads the state when it is called, not at composition, so callers get the latest
    // laid-out y; before the first layout pass it returns 0.
    val snapshot = { anchorState.value?.positionInParent()?.y ?: 0f }
    return modifier to snapshot
}

/**
 * Подпись состояния опции: [selected], если задан; иначе [offWord], если опция доступна,
 * иначе «Нет». [offWord] по умолчанию «Авто».
 */
private fun stateLabel(selected: String?, available: Boolean, offWord: String = "Авто"): String = selected ?: if (available) offWord else "Нет"

/** Метка варианта потока: порядковый номер по позиции (null, если [activeId] не найден). */
private fun variantLabel(variants: List<Channel>, activeId: String?): String? = variants.indexOfFirst { it.id == activeId }.takeIf { it >= 0 }?.let { "Поток " + (it + 1) }

/**
 * Страница-карточка выбора потока: пункты «Поток N» по вариантам канала, отмечен [activeId];
 * выбранный вариант передаётся в [onPick].
 */
private fun variantsPage(
    variants: List<Channel>,
    activeId: String?,
    onPick: (Channel) -> Unit,
): MenuPage.Options =
    MenuPage.Options(
        title = "Источник",
        options = variants.mapIndexed { index, _ -> "Поток ${index + 1}" },
        selected = variants.indexOfFirst { it.id == activeId },
        // Бейджи качества по рангу качества каждого варианта.
        tags = variants.map { qualityTag(it.qualityRank) },
    ) { index ->
        variants.getOrNull(index)?.let(onPick)
    }

/**
 * Страница-карточка выбора дорожки из [tracks]. [allowOff] — первым пунктом [offLabel] («без дорожки»);
 * без отмеченной дорожки выбран первый пункт.
 */
private fun trackPage(
    title: String,
    tracks: List<TrackOption>,
    allowOff: Boolean = false,
    offLabel: String = "Выключить",
    mono: Boolean = false,
    apply: (TrackOption?) -> Unit,
): MenuPage.Options {
    // Option order must match the index mapping in the pick callback below: with allowOff, index 0
    // is the off item and track i sits at i + 1.
    val options = buildList {
        if (allowOff) add(offLabel)
        tracks.forEach { add(it.label) }
    }
    val selectedIndex = tracks.indexOfFirst { it.selected }
    val selected = when {
        // With no selected track, index 0 is highlighted: the off item when allowOff is set,
        // otherwise the first track.
        selectedIndex < 0 -> 0
        // Shift past the off item, e.g. tracks [A, B] with B selected gives options [off, A, B]
        // and selected = 2.
        allowOff -> selectedIndex + 1
        else -> selectedIndex
    }
    // On pick, index 0 with allowOff maps to null; other indices map back to tracks with the same
    // shift, and an index outside tracks also yields null.
    return MenuPage.Options(
        title = title,
        options = options,
        selected = selected,
        mono = mono,
    ) { idx ->
        apply(if (allowOff && idx == 0) null else tracks.getOrNull(if (allowOff) idx - 1 else idx))
    }
}

/** Заголовок секции меню (приглушённый). */
@Composable
private fun SectionHeader(text: String) {
    GlText(text, modifier = Modifier.padding(bottom = GlDims.space1), style = Gl.type.label, color = Gl.colors.textLow)
}

/** Тонкий разделитель между секциями меню. */
@Composable
private fun SectionDivider() {
    Box(Modifier.fillMaxWidth().height(GlDims.idleRing).background(Gl.colors.strokeSoft))
}

/**
 * Пункт меню: карта на всю ширину панели. [value] — подпись состояния; [chevron] — признак перехода
 * на вложенное меню (по умолчанию есть, если задан [value]); [selected] — пункт отмечен.
 * [enabled] = false — пункт недоступен. [valueMono]/[titleMono] — моноширинный шрифт подписи/названия.
 * [centered] — центрировать надпись. Фокус и клики — через общий [FocusCard].
 */
@Composable
private fun MenuRow(
    title: String,
    value: String?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    chevron: Boolean = value != null,
    valueMono: Boolean = false,
    titleMono: Boolean = false,
    centered: Boolean = false,
    onClick: () -> Unit,
) {
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled, selected = selected) { focused ->
        val textColor = when {
            // A disabled row stays muted even when focused or selected.
            !enabled -> Gl.colors.textLow
            focused || selected -> Gl.colors.accent
            else -> Gl.colors.textHigh
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(GlDims.space1),
            horizontalArrangement = if (centered) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlText(
                title,
                modifier = Modifier,
                style = if (titleMono) Gl.type.mono else Gl.type.body,
                color = textColor,
            )
            // Centered rows show only the title, hiding both the value and the chevron.
            if (!centered && (value != null || chevron)) {
                GlText(
                    listOfNotNull(value, if (chevron) "›" else null).joinToString(" "),
                    modifier = Modifier,
                    style = if (valueMono) Gl.type.mono else Gl.type.body,
                    color = Gl.colors.textLow,
                )
            }
        }
    }
}
