/*
 * Shows the EPG source list: a default entry that selects null, an add entry, then one row per URL
 * with select, edit and remove buttons. Every change goes out through the callbacks, and the
 * checkmark follows the caller's `selected` value. The only local state is which URL's removal is
 * armed.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

@Composable
fun EpgSourcesPage(
    urls: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Attached to the default card so that the launch effect at the bottom can focus it.
    val initialFocus = remember { FocusRequester() }
    // Delete confirmation: first click arms, second confirms.
    var armedRemove by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        GlText("Источники EPG", style = Gl.type.display, color = Gl.colors.textHigh)
        LazyColumn(
            modifier = Modifier.fillMaxWidth(0.85f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // Selecting null means no custom source, so this card gets the checkmark whenever
                // `selected` is null.
                FocusCard(
                    onClick = { onSelect(null) },
                    modifier = Modifier.focusRequester(initialFocus).fillMaxWidth(),
                ) {
                    val mark = if (selected == null) "✓ " else ""
                    GlText(
                        "${mark}Из плейлиста / стандартный",
                        Modifier.padding(12.dp),
                        Gl.type.title,
                    )
                }
            }
            item {
                FocusCard(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
                    GlText("+ Добавить источник EPG", Modifier.padding(12.dp), Gl.type.title)
                }
            }
            // Rows are keyed by URL. The label uses the 1-based position rather than the URL, so
            // index 0 shows "Источник 1".
            itemsIndexed(urls, key = { _, url -> url }) { index, url ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FocusCard(
                        onClick = { onSelect(url) },
                        modifier = Modifier.weight(1f),
                    ) {
                        // If `selected` is non-null but matches none of the URLs, no row shows a
                        // checkmark.
                        val mark = if (url == selected) "✓ " else ""
                        GlText("${mark}Источник ${index + 1}", Modifier.padding(12.dp), Gl.type.title)
                    }
                    FocusCard(onClick = { onEdit(url) }) {
                        GlText("Изменить", Modifier.padding(12.dp), Gl.type.label)
                    }
                    // The first click stores this URL and the label turns into "Удалить?". The
                    // second click calls `onRemove` and clears the armed state.
                    FocusCard(
                        onClick = {
                            if (armedRemove == url) { onRemove(url); armedRemove = null }
                            else armedRemove = url
                        },
                    ) {
                        GlText(
                            if (armedRemove == url) "Удалить?" else "Удалить",
                            Modifier.padding(12.dp),
                            Gl.type.label,
                        )
                    }
                }
            }
        }
    }
    // Because the key is `Unit`, focus is requested once when the page enters composition, not on
    // later recompositions.
    LaunchedEffect(Unit) { initialFocus.requestFocus() }
}
