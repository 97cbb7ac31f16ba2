/*
 * Builds the TV home screen's navigation in Compose: a horizontal rail of group tabs with a
 * carry-and-move mode, a rename overlay, channel and group action sheets, and the vertical channel
 * list with its rows. The tab rail and the channel list use the same return-focus pattern. A
 * LaunchedEffect keyed on the target id scrolls the item into view and requests focus up to
 * RETURN_FOCUS_ATTEMPTS times. A focus-change listener on that item sets a done flag. The caller's
 * callback runs at the end so the target can be cleared. The overlays keep D-pad focus inside with
 * focusGroup and exit = Cancel, and route Back to their cancel callback. Repeated Up/Down steps in
 * the channel list go through a navigation object that is cancelled whenever it is rebuilt or
 * disposed.
 */
package com.talvetor.tv.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.onBackKey
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.KeyboardLayout
import com.talvetor.tv.ui.components.TvKeyboard
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.data.model.Channel
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.TorrentStatus
import com.talvetor.tv.ui.components.rememberNow
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.style.TextAlign
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.ProgressLine
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.icons.GlIcons

/**
 * Number of focus tries made by the move-focus and return-focus loops before they give up or fall
 * back.
 */
private const val RETURN_FOCUS_ATTEMPTS = 6

/**
 * Pause between focus tries, so the lazy list can compose and lay out the item it just scrolled
 * to. A request on an item that is not attached yet can throw, which is why every request here is
 * wrapped in runCatching.
 */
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
internal val QUALITY_SPELLINGS: Map<Int, List<String>> = mapOf(
    4 to listOf("4K", "UHD", "2160", "2160p"),
    3 to listOf("FHD", "Full HD", "Full-HD", "FullHD", "1080", "1080p"),
    2 to listOf("HD", "720", "720p"),
    1 to listOf("HQ"),
)

/**
 * Horizontal, virtualised rail of group tabs. It has three focus duties: keep the selected tab in
 * view, keep focus on a carried tab while it is being moved, and bring focus back to a given tab
 * when the user returns to the rail. Left and Right on the carried tab are reported through
 * onMove. OK commits the move and Back cancels it.
 */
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
    // Scroll state is local to the rail, so the caller cannot read or restore the rail's position.
    val listState = rememberLazyListState()
    // 📜 Auto-scroll : l'onglet `selected` reste visible (LazyRow virtualisé).
    val targetIndex = tabs.indexOfFirst { it.id == selected }.coerceAtLeast(0)
    // -1 both when nothing is carried and when the carried id is no longer in tabs. The guard
    // below tells these cases apart by also checking movingId.
    val movingIndex = if (movingId != null) tabs.indexOfFirst { it.id == movingId } else -1

    // ⬅️ Bouton Retour TV pendant un déplacement ⇒ ANNULER le déplacement (et non quitter
    // l'écran).
    BackHandler(enabled = movingId != null) { onMoveCancel() }

    // 🛟 Garde-fou : si l'onglet en déplacement n'existe plus, on annule proprement le mode
    // déplacement.
    LaunchedEffect(movingId, tabs) {
        // Keyed on tabs as well, so a reload that drops the carried tab ends the move. Example:
        // movingId = "news", and tabs are replaced without "news" → movingIndex is -1 →
        // onMoveCancel().
        if (movingId != null && movingIndex < 0) onMoveCancel()
    }

    // Restarts only when the selected tab's index changes, not on every tabs update. It is skipped
    // during a move so it does not fight the scroll that follows the carried tab.
    LaunchedEffect(targetIndex) {
        if (tabs.isNotEmpty() && movingId == null) {
            listState.animateScrollToItem(targetIndex)
        }
    }
    // 🪶 Scroll vers l'onglet en déplacement.
    LaunchedEffect(movingIndex) {
        // Every onMove that shifts the carried tab changes movingIndex and restarts this effect.
        // Example: Right on index 3 → tab lands at 4 → the rail scrolls to item 4.
        if (movingIndex >= 0) listState.animateScrollToItem(movingIndex)
    }

    // 🛟 Garde-fou "focus orphelin" : tant que l'onglet en déplacement n'a pas le focus,
    // on le (re)demande.
    val moveFocus = remember { FocusRequester() }
    // Set by the carried tab's focus listener, so the retry loop stops requesting once the tab
    // really holds focus.
    val moveFocusTaken = remember { mutableStateOf(false) }
    LaunchedEffect(movingId, movingIndex) {
        // Cleared when no move is active, so the next move starts with focus not yet taken.
        if (movingId == null || movingIndex < 0) { moveFocusTaken.value = false; return@LaunchedEffect }
        // Unlike the return loop, this one always runs all ticks and only skips the request while
        // focus is held. Because it restarts on each index change, it re-grabs focus for the tab's
        // composition at its new position.
        repeat(RETURN_FOCUS_ATTEMPTS) {
            if (!moveFocusTaken.value) runCatching { moveFocus.requestFocus() }
            delay(RETURN_FOCUS_INTERVAL_MS)
        }
    }

    // 🧭 Retour au rail : scroll l'onglet en vue (virtualisation) puis focus, avec répétition.
    val returnFocus = remember { FocusRequester() }
    // Set by the target tab's focus listener; read at the top of each retry to end the loop early.
    val returnDone = remember { mutableStateOf(false) }
    // Lets the running coroutine see the newest tabs without restarting the effect, which is keyed
    // only on returnFocusTo.
    val latestTabs = rememberUpdatedState(tabs)
    // A LaunchedEffect only reruns when its key changes. A second return to the same id therefore
    // needs returnFocusTo to be cleared in between, which onFocusReturned gives the caller the
    // chance to do.
    LaunchedEffect(returnFocusTo) {
        if (returnFocusTo == null) return@LaunchedEffect
        // ⚠️ Reset À CHAQUE retour (sous la clé) : sinon le verrou du retour précédent reste à
        // true et tout retour ultérieur n'aurait plus de focus-retour.
        returnDone.value = false
        repeat(RETURN_FOCUS_ATTEMPTS) {
            // Success is noticed on the tick after focus lands. Example: focus is taken during try
            // 1 → seen at the start of try 2, about 50 ms later → onFocusReturned, then the effect
            // stops.
            if (returnDone.value) { onFocusReturned(); return@LaunchedEffect }
            // 🎯 On scrolle vers l'onglet visé (index frais, tabs lu en direct) puis on le
            // focalise.
            val i = latestTabs.value.indexOfFirst { it.id == returnFocusTo }
            // A tab that is not found (i = -1) is neither scrolled to nor focused; the loop just
            // waits for the next try.
            if (i >= 0) {
                // Instant scrollToItem rather than an animation, so the tab is composed and can
                // accept the focus request made right after it.
                listState.scrollToItem(i)
                runCatching { returnFocus.requestFocus() }
            }
            delay(RETURN_FOCUS_INTERVAL_MS)
        }
        // 🛟 Filet (onglet introuvable / focus jamais pris) : on se rabat sur l'onglet actif.
        if (!returnDone.value) runCatching { activeTabFocus?.requestFocus() }
        onFocusReturned()   // appelé dans tous les cas, focus-retour ou non
    }

    // 🪶 Bordures douces : fondu gauche/droite sur le rail.
    val tokens = Gl.colors
    // entryFocus lets other screens aim at the rail as a whole. focusRestorer sends focus entering
    // the group back to the tab that last held it.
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
        // Keying by id makes each tab's composition, together with its focus requesters and
        // listeners, follow the tab when the order changes during a move.
        itemsIndexed(tabs, key = { _, tab -> tab.id }) { index, tab ->
            val movingSelf = index == movingIndex
            // Onglet porté : garde son FocusRequester vivant et signale quand il a le focus.
            val moveModifier = if (movingSelf) {
                // Checks hasFocus as well as isFocused because focus may sit on a node inside the
                // card rather than on the node carrying this modifier.
                Modifier.focusRequester(moveFocus)
                    .onFocusChanged { moveFocusTaken.value = it.isFocused || it.hasFocus }
            } else Modifier
            // Onglet visé par le retour au rail : signale quand il a repris le focus.
            val returnModifier = if (tab.id == returnFocusTo) {
                // Attached only to the tab named by returnFocusTo, so returnFocus points at one
                // node at most.
                Modifier.focusRequester(returnFocus)
                    .onFocusChanged { if (it.isFocused || it.hasFocus) returnDone.value = true }
            } else Modifier
            // Gives the caller a handle on the selected tab; it is also the fallback used when the
            // return-focus loop fails.
            val activeModifier = if (tab.id == selected && activeTabFocus != null) {
                Modifier.focusRequester(activeTabFocus)
            } else Modifier
            // OK on the carried tab commits the move; on any other tab it selects that tab.
            GroupTabItem(
                tab = tab,
                onClick = { if (movingSelf) onMoveCommit() else onSelect(tab.id) },
                onLongPress = onMenu?.let { menu -> { menu(tab) } },
                movingSelf = movingSelf,
                active = tab.id == selected,
                someoneMoving = movingIndex >= 0,
                modifier = Modifier
                    .then(moveModifier)
                    .then(returnModifier)
                    .then(activeModifier)
                    // ↔ pendant un déplacement : l'onglet porté change de place.
                    .onPreviewKeyEvent { event ->
                        if (!movingSelf || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown on the carried tab is handled. Left and Right are consumed
                        // and turned into onMove with the neighbouring index, so focus does not
                        // travel. Example: carried tab at 2 → Right → onMove(3). Up, Down and
                        // other keys fall through to normal focus search.
                        when (event.key) {
                            Key.DirectionLeft -> { onMove(index - 1); true }
                            Key.DirectionRight -> { onMove(index + 1); true }
                            else -> false
                        }
                    }
                    .focusProperties {
                        // Down from any tab goes to downTarget. Left is overridden only on the
                        // first tab, so leaving the rail to the left reaches leftTarget.
                        if (downTarget != null) down = downTarget
                        if (index == 0 && leftTarget != null) left = leftTarget
                    },
            )
        }
    }
}

/**
 * One group tab as a pill card. While a tab is carried, the other tabs are disabled and dimmed,
 * and the carried one shows its chevrons (FocusCardContent draws the pill).
 */
@Composable
private fun GroupTabItem(
    tab: GroupTab,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)?,
    movingSelf: Boolean,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    someoneMoving: Boolean = false,
) {
    // The content lambda is built once for each combination of the four inputs and reused until
    // one of them changes.
    val content = remember(someoneMoving, movingSelf, active, tab) {
        FocusCardContent(someoneMoving, movingSelf, active, tab)
    }
    // During a move only the carried tab stays enabled. Long press is switched off so the menu
    // cannot open in the middle of a move.
    FocusCard(
        onClick = onClick,
        modifier = modifier,
        shape = Gl.shapes.pill,
        enabled = !someoneMoving || movingSelf,
        onLongClick = if (someoneMoving) null else onLongPress,
    ) { focused ->
        content(this, focused)
    }
}

/**
 * Full-screen scrim holding the on-screen keyboard for renaming a group tab. The keyboard's done
 * action confirms, and Back cancels. A null from the content is passed on as an empty string
 * through orEmpty.
 */
@Composable
fun GroupRenameOverlay(
    tab: GroupTab,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by tab.id: the edit buffer resets to the new title when a different tab is shown, but
    // keeps typed text across recomposition for the same tab. The TV keyboard edits it.
    val inputState = remember(tab.id) { mutableStateOf(tab.title) }
    // Passed down to the keyboard as the focus target for its first key.
    val requester = remember { FocusRequester() }
    // Keyed on tab.id, so showing the overlay for another tab moves focus to the keyboard again.
    LaunchedEffect(tab.id) {
        runCatching { requester.requestFocus() }
    }
    // BackHandler covers the system back dispatch; onBackKey on the Box covers Back arriving as a
    // key event inside the overlay. Both end in onCancel.
    BackHandler { onCancel() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Gl.colors.scrim)
            .onBackKey(onCancel)
            .focusGroup()
            .focusProperties {
                // Keep focus trapped inside the overlay
                exit = { FocusRequester.Cancel }
            },
        contentAlignment = Alignment.Center,
    ) {
        GroupRenameContent(tab, inputState, requester) { onConfirm(it.orEmpty()) }
    }
}

/**
 * Thin accessors over the edit buffer; the composable and the done callback both read the text
 * through here.
 */
private fun getGroupRenameText(state: MutableState<String>): String = state.value

private fun setGroupRenameText(state: MutableState<String>, value: String) {
    state.value = value
}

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
    // Fixed width so the 12-column keyboard grid and the texts above it line up.
    Column(
        modifier = Modifier.padding(GlDims.space5).width(RENAME_GRID_WIDTH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText("Переименовать категорию", style = Gl.type.headline, color = Gl.colors.textHigh)
        Spacer(Modifier.height(GlDims.space1))
        // Quotes the tab's current title in the hint, so the user sees what is being renamed.
        GlText(
            text = "«${tab.title}» — одинаковые имена объединяют категории разных плейлистов · пустое имя вернёт исходное · НАЗАД — отмена",
            style = Gl.type.label,
            color = Gl.colors.textLow,
        )
        Spacer(Modifier.height(GlDims.space4))

        // Read during composition, so each edit written back through onValueChange recomposes the
        // keyboard with the new value.
        val text = getGroupRenameText(state)
        val type = KeyboardLayout.Text
        val cellHeight = 34.dp

        // onDone reads the buffer when it is called rather than capturing `text`, so the last
        // typed character is saved even if this lambda was built before it was typed.
        TvKeyboard(
            value = text,
            onValueChange = { setGroupRenameText(state, it) },
            layout = type,
            columns = 12,
            keySize = cellHeight,
            firstKeyFocus = keyboardFocus,
            onDone = { onSave(getGroupRenameText(state)) },
        )
    }
}

/**
 * Centered glass action sheet over a scrimmed stage, listing [actions] below a title and
 * subtitle. The first action card requests focus once the sheet is shown; `focusGroup`
 * with exit = Cancel keeps D-pad focus inside the sheet, and both the system back
 * handler and `onBackKey` call [onCancel].
 */
@Composable
private fun ActionSheet(
    title: String,
    subtitle: String,
    actions: List<SheetAction>,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Attached only to the first action card, which gets focus when the sheet opens.
    val firstAction = remember { FocusRequester() }
    // Keyed on title, so reusing the sheet for another channel or tab moves focus back to its
    // first action.
    LaunchedEffect(title) {
        // The node may not be attached yet; ignore a failed request.
        runCatching { firstAction.requestFocus() }
    }
    // As in the rename overlay, the system back handler and the key-level onBackKey both route to
    // onCancel.
    BackHandler { onCancel() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Gl.colors.scrim)
            .consumeOpeningPress()
            .onBackKey(onCancel)
            .focusGroup()
            .focusProperties { exit = { FocusRequester.Cancel } },
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(elevated = true) {
            Column(
                modifier = Modifier
                    .padding(GlDims.space5)
                    .width(ACTION_SHEET_WIDTH),
            ) {
                GlText(
                    title,
                    style = Gl.type.headline,
                    color = Gl.colors.textHigh,
                )
                Spacer(Modifier.height(GlDims.space1))
                GlText(
                    subtitle,
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                    maxLines = 2,
                )
                Spacer(Modifier.height(GlDims.space4))
                // Spacers go only between cards, never before the first one.
                actions.forEachIndexed { index, action ->
                    if (index > 0) {
                        Spacer(Modifier.height(GlDims.space2))
                    }
                    // With an empty actions list, firstAction is never attached; the focus request
                    // then fails quietly inside runCatching.
                    FocusCard(
                        onClick = action.onClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (index == 0) Modifier.focusRequester(firstAction) else Modifier),
                    ) { focused ->
                        ActionSheetItemContent(action, focused)
                    }
                }
            }
        }
    }
}

/**
 * Label on top, optional note below. The note brightens from textLow to textMid while its card is
 * focused.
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

        // A null note adds neither the spacer nor the text, so cards without a note are shorter.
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
    // Two actions. Their labels flip with the favorite and hidden flags, and the hide action's
    // note describes where the channel will end up.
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
    // Three actions for a group tab: PIN protection (label flips with protected), rename, and
    // move. The subtitle shows the tab's channel count.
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

/**
 * The scrollable channel column. Calls [onFocus] on focus, [onClick] on confirm.
 *
 * [returnFocusTo] names the channel row to pull into view and focus; [onFocusReturned] is called
 * once that has been tried.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelList(
    channels: List<Channel>,
    torrent: TorrentStatus? = null,
    state: LazyListState,
    focusedId: String?,
    epgNow: Map<String, Programme>,
    logoFor: (Channel) -> String?,
    favorites: Set<String>,
    favoriteKey: (Channel) -> String,
    loader: LogoLoader,
    onFocus: (Channel) -> Unit,
    onClick: (Channel) -> Unit,
    modifier: Modifier = Modifier,
    onMenu: ((Channel, String?) -> Unit)? = null,
    firstItemFocus: FocusRequester? = null,
    entryFocus: FocusRequester? = null,
    leftTarget: FocusRequester? = null,
    rightTarget: FocusRequester? = null,
    upTarget: FocusRequester? = null,
    returnFocusTo: String? = null,
    onFocusReturned: () -> Unit = {},
) {
    // Shared clock state handed to every row, where it drives the programme progress bars.
    val now = rememberNow()
    val returnFocus = remember { FocusRequester() }
    // Set by the row content once the target row takes focus; checked at the top of each
    // return-focus try.
    val returned = remember { mutableStateOf(false) }
    // Lets the return-focus coroutine and the viewport see the newest channel list without
    // restarting on every list change.
    val latestChannels = rememberUpdatedState(channels)
    val scope = rememberCoroutineScope()
    // Plain map keyed by channel id, handed to both the row content and the viewport. Changing it
    // does not trigger recomposition.
    val rowRequesters = remember { LinkedHashMap<String, FocusRequester>() }
    // Id of the row tracked as focused; the navigation closure looks up its index to know where a
    // step starts.
    val focusedRow = remember { mutableStateOf<String?>(null) }
    // Converted to pixels once per density. It uses the same space5 as the list's edge fade.
    val bottomInset = with(LocalDensity.current) { GlDims.space5.roundToPx() }

    // Repeated D-pad steps move focus relative to the currently focused row.
    val navigation = remember(state, channels, bottomInset) {
        // Rebuilt when state, channels or the inset change. The closure captures `channels` as it
        // was at build time. If the focused id is missing from that list, the current index is -1
        // and is passed on unchanged.
        ChannelRepeatNavigation(scope) { step: Int ->
            val current = channels.indexOfFirst { it.id == focusedRow.value }
            moveChannelFocus(
                current,
                step,
                channels.size,
                channelFocusViewport(state, bottomInset, channels, rowRequesters, latestChannels),
            )
        }
    }
    // Keyed on navigation, so each replaced instance is cancelled, and the last one is cancelled
    // when the list leaves composition.
    DisposableEffect(navigation) { navigationEffect(navigation, this) }

    // Retries a few times while the list lays out, then falls back to the first row.
    LaunchedEffect(returnFocusTo) {
        val target = returnFocusTo ?: return@LaunchedEffect
        returned.value = false
        repeat(RETURN_FOCUS_ATTEMPTS) {
            if (returned.value) {
                onFocusReturned()
                return@LaunchedEffect
            }
            val index = latestChannels.value.indexOfFirst { it.id == target }
            // Scrolls only when the target row is not already visible, so a row already on screen
            // does not jump.
            if (index >= 0 && state.layoutInfo.visibleItemsInfo.none { it.key == target }) {
                state.scrollToItem(index)
            }
            // Row 0 is focused through firstItemFocus and rows above 0 through returnFocus. A
            // missing target (index -1) gets no request on that try.
            if (index == 0) {
                firstItemFocus?.let { runCatching { it.requestFocus() } }
            } else if (index > 0) {
                runCatching { returnFocus.requestFocus() }
            }
            delay(RETURN_FOCUS_INTERVAL_MS)
        }
        // Fallback after all tries. Example: the target was removed from the list → index is -1 on
        // every try → after about 300 ms the list jumps to the top and the first row is asked for
        // focus. An empty list skips this step.
        if (!returned.value && latestChannels.value.isNotEmpty()) {
            state.scrollToItem(0)
            firstItemFocus?.let { runCatching { it.requestFocus() } }
        }
        onFocusReturned()
    }

    val canvas = Gl.colors.canvas
    // Replaces the default bring-into-view behaviour for the list's content with
    // ChannelListBringIntoViewSpec, which decides how far the list scrolls when a focused row asks
    // to be shown.
    CompositionLocalProvider(LocalBringIntoViewSpec provides ChannelListBringIntoViewSpec) {
        ChannelRows(
            modifier, navigation, channels, upTarget, entryFocus, canvas, state, firstItemFocus,
            returnFocusTo, rowRequesters, torrent, epgNow, logoFor, favorites, favoriteKey, focusedId,
            loader, onFocus, onClick, onMenu, now, leftTarget, rightTarget, focusedRow, returnFocus,
            returned,
        )
    }
}

/**
 * The channel column itself: Up and Down go through [navigation] (ChannelKeyHandler), and each
 * row is drawn by ChannelItemContent.
 */
@Composable
private fun ChannelRows(
    modifier: Modifier,
    navigation: ChannelRepeatNavigation,
    channels: List<Channel>,
    upTarget: FocusRequester?,
    entryFocus: FocusRequester?,
    canvas: Color,
    state: LazyListState,
    firstItemFocus: FocusRequester?,
    returnFocusTo: String?,
    rowRequesters: MutableMap<String, FocusRequester>,
    torrent: TorrentStatus?,
    epgNow: Map<String, Programme>,
    logoFor: (Channel) -> String?,
    favorites: Set<String>,
    favoriteKey: (Channel) -> String,
    focusedId: String?,
    loader: LogoLoader,
    onFocus: (Channel) -> Unit,
    onClick: (Channel) -> Unit,
    onMenu: ((Channel, String?) -> Unit)?,
    now: State<Long>,
    leftTarget: FocusRequester?,
    rightTarget: FocusRequester?,
    focusedRow: MutableState<String?>,
    returnFocus: FocusRequester,
    returned: MutableState<Boolean>,
) {
    // Built again when navigation, channels or upTarget change. It is installed as a preview key
    // handler, so it sees Up and Down before the focused row does.
    val keys = remember(navigation, channels, upTarget) { ChannelKeyHandler(navigation, focusedRow, channels, upTarget) }
    // Unlike the tab rail, this column has no focusRestorer; focus entering the list is placed
    // through entryFocus, firstItemFocus or returnFocus.
    LazyColumn(
        modifier = modifier
            .then(if (entryFocus != null) Modifier.focusRequester(entryFocus) else Modifier)
            .onPreviewKeyEvent(keys)
            .focusGroup()
            .edgeFade(canvas, true, GlDims.space5),
        state = state,
        verticalArrangement = Arrangement.spacedBy(GlDims.space1),
    ) {
        // Built once per list-content pass and called for each index. Null edge targets become
        // FocusRequester.Default, which leaves focus search to the platform in that direction.
        val content = ChannelItemContent(
            channels, firstItemFocus, returnFocusTo, returnFocus, rowRequesters, channels, torrent,
            epgNow, logoFor, favorites, favoriteKey, focusedId, loader, onFocus, onClick, onMenu,
            upTarget ?: FocusRequester.Default, leftTarget ?: FocusRequester.Default,
            rightTarget ?: FocusRequester.Default, now, focusedRow, returned,
        )
        // Keys and content types are derived from the same channels list, so row state follows a
        // channel by id when the list reorders.
        items(
            count = channels.size,
            key = ChannelItemKey({ _, channel -> channel.id }, channels),
            contentType = ChannelItemContentType(channels),
        ) { index -> content(this, index) }
    }
}

/** One channel row: a focus card around ChannelRowContent; Menu or a long press opens [onMenu]. */
@Composable
internal fun ChannelRow(
    channel: Channel,
    badge: String?,
    programme: Programme?,
    logoUrl: String?,
    isFavorite: Boolean,
    isCurrent: Boolean,
    loader: LogoLoader,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onMenu: (() -> Unit)?,
    now: Long,
    modifier: Modifier = Modifier,
) {
    // onFocus fires only when the row gains focus, not when it loses it.
    FocusCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        current = isCurrent,
        onFocusChanged = { if (it) onFocus() },
        onLongClick = onMenu,
    ) { focused ->
        ChannelRowContent(isCurrent, channel, loader, logoUrl, programme, now, badge, isFavorite, focused)
    }
}

/** The viewport geometry that [moveChannelFocus] steps against. */
private fun channelFocusViewport(
    state: LazyListState,
    spacingPx: Int,
    channels: List<Channel>,
    rowRequesters: Map<String, FocusRequester>,
    channelsState: State<List<Channel>>,
): ChannelFocusViewport =
    // The row requesters and the latest list let the viewport refuse a row that has since moved.
    ChannelNavigationViewport(state, spacingPx, channels, rowRequesters, channelsState)

/**
 * Cancels the navigation when the DisposableEffect leaves, whether from a rebuild or from the list
 * being removed.
 */
private fun navigationEffect(navigation: ChannelRepeatNavigation, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        navigation.cancel()
    }

@Composable
private fun BoxScope.ChannelRowContent(
    isCurrent: Boolean,
    channel: Channel,
    loader: LogoLoader,
    logoUrl: String?,
    programme: Programme?,
    now: Long,
    badge: String?,
    isFavorite: Boolean,
    focused: Boolean,
) {
    // Lays out one row: a right-aligned number, the logo, a title block, and a right column. A bar
    // on the left edge marks the current channel.
    val colors = Gl.colors
    val type = Gl.type

    Row(
        Modifier
            .fillMaxWidth()
            .padding(GlDims.space2),
        verticalAlignment = Alignment.Top,
    ) {
        // Channel number.
        GlText(
            text = channel.number.toString(),
            style = type.mono,
            color = colors.textMid,
            align = TextAlign.End,
            modifier = Modifier
                .width(44.dp)
                .alignByBaseline(),
        )
        Spacer(Modifier.width(GlDims.space2))
        // Logo slot between the number and the title block.
        ChannelLogo(
            channel = channel,
            loader = loader,
            logoUrl = logoUrl,
        )
        Spacer(Modifier.width(GlDims.space3))

        // Title block: name row, programme title and progress below.
        Column(
            modifier = Modifier
                .weight(1f)
                .alignByBaseline(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Name, variant mark and badge in one row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight with fill = false lets a long name shrink only as much as needed, so the
                // variant mark and badge after it stay visible.
                GlText(
                    text = channel.name,
                    style = type.title,
                    color = colors.textHigh,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The variant mark shows only for channels that have alternates.
                if (channel.alternates.isNotEmpty()) {
                    Spacer(Modifier.width(GlDims.space2))
                    VariantMark(channel = channel)
                }
                if (badge != null) {
                    Spacer(Modifier.width(GlDims.space2))
                    GlText(
                        text = badge,
                        style = type.label,
                        color = colors.accent,
                    )
                }
            }
            Spacer(Modifier.height(GlDims.space1))
            // Fallback line shown when there is no current programme; it is drawn in the dimmer
            // textLow colour.
            val title = programme?.title ?: "\u041d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b"
            GlText(
                text = title,
                style = type.body,
                color = if (programme != null) colors.textMid else colors.textLow,
            )
            if (programme != null) {
                Spacer(Modifier.height(GlDims.space1))
                // Progress is recomputed against `now` each time the row recomposes.
                val progress = programme.progressAt(now)
                // Full accent while focused, 55% alpha otherwise, so the focused row's bar stands
                // out.
                ProgressLine(
                    progress = progress,
                    height = GlDims.progressLine,
                    color = if (focused) colors.accent else colors.accent.copy(alpha = 0.55f),
                )
            }
        }

        // Right column: programme end time, then catchup and favourite icons.
        Spacer(Modifier.width(GlDims.space2))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // The end time and the spacer under it appear only when a programme is known;
            // otherwise the icons move to the top.
            if (programme != null) {
                GlText(
                    text = formatTime(programme.stop),
                    style = type.caption,
                    color = colors.textLow,
                )
                Spacer(Modifier.height(GlDims.space2))
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The archive icon needs catchup to be non-null and available; a null catchup
                // counts as not available.
                if (channel.catchup?.available == true) {
                    GlIcon(
                        icon = GlIcons.archive,
                        size = 14.dp,
                        tint = colors.catchup.copy(alpha = 0.75f),
                    )
                    Spacer(Modifier.width(GlDims.space1))
                }
                if (isFavorite) {
                    GlIcon(
                        icon = GlIcons.starFilled,
                        size = 14.dp,
                        tint = colors.accent,
                    )
                }
            }
        }
    }

    // Current-channel tick.
    if (isCurrent) {
        // matchParentSize overlays the card without changing its measured size. Inside it, a 3 dp
        // full-height bar is drawn at the left edge.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(3.dp)
                    .background(colors.textHigh)
            )
        }
    }
}
