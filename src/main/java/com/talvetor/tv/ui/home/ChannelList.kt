package com.talvetor.tv.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.talvetor.tv.ui.GroupTab
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay

private const val RETURN_FOCUS_ATTEMPTS = 6

private const val RETURN_FOCUS_INTERVAL_MS = 50L  // ≈ 300 ms total

/** Largeur de la grille de renommage. */
private val RENAME_GRID_WIDTH = 474.dp

/** Largeur de la feuille d'actions. */
private val ACTION_SHEET_WIDTH = 400.dp

/**
 * 🎨 Orthographe de chaque palier de qualité.
 *  - 4 : 4K, UHD, 2160, 2160p
 *  - 3 : FHD, Full HD, Full-HD, FullHD, 1080, 1080p
 *  - 2 : HD, 720, 720p
 *  - 1 : HQ
 */
private val QUALITY_SPELLINGS: Map<Int, List<String>> = mapOf(
    4 to listOf("4K", "UHD", "2160", "2160p"),
    3 to listOf("FHD", "Full HD", "Full-HD", "FullHD", "1080", "1080p"),
    2 to listOf("HD", "720", "720p"),
    1 to listOf("HQ"),
)

@Composable
fun GroupTabs(
    tabs: List<GroupTab>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    // 📺 Onglet actif : reprend le focus si le retour au rail n'a pas abouti.
    activeTabFocus: FocusRequester? = null,
    entryFocus: FocusRequester? = null,
    downTarget: FocusRequester? = null,
    leftTarget: FocusRequester? = null,
    onMenu: ((GroupTab) -> Unit)? = null,
    // 🧭 Onglet porté en déplacement. null ⇒ comportement classique.
    movingId: String? = null,
    onMove: (Int) -> Unit = {},
    onMoveCommit: () -> Unit = {},
    onMoveCancel: () -> Unit = {},
    // 🧭 Retour au rail : on scrolle jusqu'à cet onglet et on le focalise, puis on appelle
    // [onFocusReturned]. null ⇒ rien à faire.
    returnFocusTo: String? = null,
    onFocusReturned: () -> Unit = {},
) {
    val listState = rememberLazyListState()
    // 📜 Auto-scroll : l'onglet `selected` reste visible (LazyRow virtualisé).
    val targetIndex = tabs.indexOfFirst { it.id == selected }.coerceAtLeast(0)
    // This is -1 both when no move is active and when the carried tab is no longer in the list.
    val movingIndex = if (movingId != null) tabs.indexOfFirst { it.id == movingId } else -1

    // ⬅️ Bouton Retour TV pendant un déplacement ⇒ ANNULER le déplacement (et non quitter
    // l'écran).
    BackHandler(enabled = movingId != null) { onMoveCancel() }

    // 🛟 Garde-fou : si l'onglet en déplacement n'existe plus, on annule proprement le mode
    // déplacement.
    LaunchedEffect(movingId, tabs) {
        // Keyed on tabs too, so deleting the carried tab while it is moving cancels the move.
        if (movingId != null && movingIndex < 0) onMoveCancel()
    }

    LaunchedEffect(targetIndex) {
        // Following `selected` is skipped during a move, so this scroll does not fight the scroll
        // to the carried tab.
        if (tabs.isNotEmpty() && movingId == null) {
            listState.animateScrollToItem(targetIndex)
        }
    }
    // 🪶 Scroll vers l'onglet en déplacement.
    LaunchedEffect(movingIndex) {
        if (movingIndex >= 0) listState.animateScrollToItem(movingIndex)
    }

    // 🛟 Garde-fou "focus orphelin" : tant que l'onglet en déplacement n'a pas le focus,
    // on le (re)demande.
    val moveFocus = remember { FocusRequester() }
    val moveFocusTaken = remember { mutableStateOf(false) }
    LaunchedEffect(movingId, movingIndex) {
        // The flag is cleared when no move is active, so the next move retries focus from scratch.
        if (movingId == null || movingIndex < 0) { moveFocusTaken.value = false; return@LaunchedEffect }
        // Focus requests stop after 6 × 50 ms ≈ 300 ms, whether or not the tab took focus.
        repeat(RETURN_FOCUS_ATTEMPTS) {
            if (!moveFocusTaken.value) runCatching { moveFocus.requestFocus() }
            delay(RETURN_FOCUS_INTERVAL_MS)
        }
    }

    // 🧭 Retour au rail : scroll l'onglet en vue (virtualisation) puis focus, avec répétition.
    val returnFocus = remember { FocusRequester() }
    val returnDone = remember { mutableStateOf(false) }
    // The loop is keyed only on returnFocusTo, so it reads the latest tabs without restarting when
    // the list changes mid-retry.
    val latestTabs = rememberUpdatedState(tabs)
    LaunchedEffect(returnFocusTo) {
        if (returnFocusTo == null) return@LaunchedEffect
        // ⚠️ Reset À CHAQUE retour (sous la clé) : sinon le verrou du retour précédent reste à
        // true et tout retour ultérieur n'aurait plus de focus-retour.
        returnDone.value = false
        repeat(RETURN_FOCUS_ATTEMPTS) {
            // Success is only seen at the start of the next attempt, after the delay, because the
            // focus callback sets returnDone asynchronously.
            if (returnDone.value) { onFocusReturned(); return@LaunchedEffect }
            // 🎯 On scrolle vers l'onglet visé (index frais, tabs lu en direct) puis on le
            // focalise.
            val i = latestTabs.value.indexOfFirst { it.id == returnFocusTo }
            if (i >= 0) {
                // The row is virtualized: the tab must be scrolled into composition before its
                // requester is attached. Otherwise requestFocus throws, which runCatching absorbs,
                // and the loop retries.
                listState.scrollToItem(i)
                runCatching { returnFocus.requestFocus() }
            }
            delay(RETURN_FOCUS_INTERVAL_MS)
        }
        // 🛟 Filet (onglet introuvable / focus jamais pris) : on se rabat sur l'onglet actif.
        if (!returnDone.value) runCatching { activeTabFocus?.requestFocus() }
        // The caller's flag is always released, even when the tab vanished or focus never landed,
        // so returnFocusTo can be cleared.
        onFocusReturned()   // appelé dans tous les cas, focus-retour ou non
    }

    // 🪶 Bordures douces : fondu gauche/droite sur le rail.
    val tokens = Gl.colors
    LazyRow(
        modifier = modifier
            .then(if (entryFocus != null) Modifier.focusRequester(entryFocus) else Modifier)
            .focusGroup()
            .focusRestorer()
            .edgeFade(
                tokens.canvas,
                false,                 // rail horizontal : fondu gauche/droite
                GlDims.space6,
            ),
        state = listState,
        contentPadding = PaddingValues(end = GlDims.space5),
        horizontalArrangement = Arrangement.spacedBy(GlDims.space2),
    ) {
        // Keying by id keeps each item's focus and state with its tab when tabs are reordered.
        itemsIndexed(tabs, key = { _, tab -> tab.id }) { index, tab ->
            val movingSelf = index == movingIndex
            // Onglet porté : garde son FocusRequester vivant et signale quand il a le focus.
            val moveModifier = if (movingSelf) {
                // hasFocus also counts focus held by a child of the tab.
                Modifier.focusRequester(moveFocus)
                    .onFocusChanged { moveFocusTaken.value = it.isFocused || it.hasFocus }
            } else Modifier
            // Onglet visé par le retour au rail : signale quand il a repris le focus.
            val returnModifier = if (tab.id == returnFocusTo) {
                Modifier.focusRequester(returnFocus)
                    .onFocusChanged { if (it.isFocused || it.hasFocus) returnDone.value = true }
            } else Modifier
            val activeModifier = if (tab.id == selected && activeTabFocus != null) {
                Modifier.focusRequester(activeTabFocus)
            } else Modifier
            GroupTabItem(
                tab = tab,
                onClick = { if (movingSelf) onMoveCommit() else onSelect(tab.id) },
                onLongPress = onMenu?.let { menu -> { menu(tab) } },
                movingSelf = movingSelf,
                modifier = Modifier
                    .then(moveModifier)
                    .then(returnModifier)
                    .then(activeModifier)
                    // ↔ pendant un déplacement : l'onglet porté change de place.
                    .onPreviewKeyEvent { event ->
                        if (!movingSelf || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (event.key) {
                            // The target index is not bounded here: -1 on the first tab, or
                            // tabs.size on the last, is passed to onMove as is.
                            Key.DirectionLeft -> { onMove(index - 1); true }
                            Key.DirectionRight -> { onMove(index + 1); true }
                            else -> false
                        }
                    }
                    .focusProperties {
                        if (downTarget != null) down = downTarget
                        // Only the first tab redirects Left; the others move left within the row.
                        if (index == 0 && leftTarget != null) left = leftTarget
                    },
            )
        }
    }
}
