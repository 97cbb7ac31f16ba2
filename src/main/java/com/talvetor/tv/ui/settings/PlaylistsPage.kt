/*
 * Renders the playlist settings page for a TV remote: an Add card, a terms card, one row per
 * playlist, a per-source menu dialog, a rename dialog and a bottom undo strip. Pressing OK on a
 * row opens the menu, which can toggle, refresh, shift EPG, review terms, rename or delete in two
 * steps; long-pressing a row arms it and a second long press deletes. Both delete paths call
 * onRemove and store the removed playlist in pendingUndo, which shows the undo strip for
 * CONFIRM_WINDOW_MS and can call onRestore. Focus moves between Add, the undo button and a
 * returning row through three FocusRequesters driven by LaunchedEffects.
 */
package com.talvetor.tv.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.model.PlaylistKind
import com.talvetor.tv.ui.formatDay
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.KeyboardLayout
import com.talvetor.tv.ui.components.TvKeyboard
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion
import kotlinx.coroutines.delay

/** How long an armed delete, the built-in notice and the undo strip stay up. */
private const val CONFIRM_WINDOW_MS = 4_000L

/** How many times Add is asked to take focus after the undo strip is gone. */
private const val FOCUS_CLAIM_ATTEMPTS = 6

/** Pause between two focus claims on Add. */
private const val FOCUS_CLAIM_INTERVAL_MS = 50L

@Composable
fun PlaylistsPage(
    playlists: List<Playlist>,
    onToggle: (String) -> Unit,
    /** Deletes the playlist. */
    onRemove: (String) -> Unit,
    /** Restores a just-deleted playlist — shown behind [UndoStrip]. */
    onRestore: (Playlist) -> Unit,
    /** Called by the Add card. */
    onAdd: () -> Unit,
    onRefresh: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onEpgShift: (String, Int) -> Unit,
    termsAccepted: Boolean = false,
    focusReturnId: String? = null,
    focusRevision: Int = 0,
    onTerms: (Playlist) -> Unit = {},
    onReviewTerms: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // addFocus is bound to the Add card, undoFocus to the restore button in UndoStrip, and
    // returnFocus only to the row whose id equals focusReturnId, so at most one row carries it.
    val addFocus = remember { FocusRequester() }
    val undoFocus = remember { FocusRequester() }
    val returnFocus = remember { FocusRequester() }
    // pendingUndo is the last deleted playlist; while it is non-null the undo strip is visible,
    // and the effect keyed on it gives focus to the strip.
    var pendingUndo by remember { mutableStateOf<Playlist?>(null) }
    // addFocused mirrors Add's current focus, while addArrivals counts every time Add gains focus,
    // so the reclaim loop can tell Add was reached even if focus already moved on.
    var addFocused by remember { mutableStateOf(false) }
    var addArrivals by remember { mutableIntStateOf(0) }
    /** Id of the row armed for deletion. */
    var confirmingId by remember { mutableStateOf<String?>(null) }
    // A non-null actionPlaylist shows the source menu; the EPG option replaces it with an updated
    // copy so the dialog stays open and its label shows the new shift.
    var actionPlaylist by remember { mutableStateOf<Playlist?>(null) }
    var renamePlaylist by remember { mutableStateOf<Playlist?>(null) }
    var renameText by remember { mutableStateOf("") }
    // Second stage of the menu's delete option; it is reset to false each time a row opens the
    // menu, so every menu starts unarmed.
    var confirmDelete by remember { mutableStateOf(false) }

    // Return focus to the row named by focusReturnId, else to Add.
    LaunchedEffect(focusRevision) {
        // Zero is the default revision, so focus is only moved after the caller bumps
        // focusRevision; each new value reruns this effect once.
        if (focusRevision <= 0) return@LaunchedEffect
        // returnFocus is only attached when a row with focusReturnId is composed; if the row is
        // off-screen in the lazy list, requestFocus throws and the onFailure branch sends focus to
        // Add instead.
        val target = if (playlists.any { it.id == focusReturnId }) returnFocus else addFocus
        runCatching { target.requestFocus() }
            .onFailure { runCatching { addFocus.requestFocus() } }
    }
    // While a row is armed, Back only disarms it instead of leaving the page.
    BackHandler(enabled = confirmingId != null) { confirmingId = null }
    // Keyed on confirmingId, so arming another row cancels the old timer and starts a fresh 4000
    // ms window; when it expires, the armed state clears on its own.
    LaunchedEffect(confirmingId) {
        if (confirmingId != null) {
            delay(CONFIRM_WINDOW_MS)
            confirmingId = null
        }
    }

    // Initial focus on Add Playlist.
    LaunchedEffect(Unit) { runCatching { addFocus.requestFocus() } }

    // While the undo strip is up it holds focus; once it is gone, Add reclaims
    // focus unless it has already received it.
    LaunchedEffect(pendingUndo) {
        // The removed playlist is captured so the clear after the delay only affects the strip
        // this run raised.
        val removed = pendingUndo
        if (removed != null) {
            runCatching { undoFocus.requestFocus() }
            delay(CONFIRM_WINDOW_MS)
            // A newer delete changes pendingUndo, which cancels this run and starts its own
            // window, so the identity check keeps this run from hiding a later strip.
            if (pendingUndo === removed) pendingUndo = null
        } else {
            // Baseline for detecting a new arrival on Add during the loop below; this branch also
            // runs on first composition and after a restore.
            val previousAddArrivals = addArrivals
            // Up to 6 claims spaced 50 ms apart, about 300 ms in all, in case Add is not yet
            // attached or focusable when the strip disappears.
            repeat(FOCUS_CLAIM_ATTEMPTS) {
                // Stops as soon as Add holds focus or has gained it since the loop began, so a
                // user who already moved on is not pulled back.
                if (addFocused || addArrivals != previousAddArrivals) return@LaunchedEffect
                runCatching { addFocus.requestFocus() }
                delay(FOCUS_CLAIM_INTERVAL_MS)
            }
        }
    }

    // The menu dialog is shown for whichever playlist is in actionPlaylist; dismissing it only
    // clears that state.
    actionPlaylist?.let { item ->
        val focus = remember(item.id) { FocusRequester() }
        Dialog(onDismissRequest = { actionPlaylist = null }) {
            GlassPanel(focused = true) {
                Column(Modifier.width(480.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(8.dp)) {
                    GlText(item.title, style = Gl.type.headline, color = Gl.colors.textHigh)
                    // The Back card comes first and receives the initial focus from the effect at
                    // the end of this dialog.
                    FocusCard(onClick = { actionPlaylist = null }, modifier = Modifier.focusRequester(focus).fillMaxWidth().consumeOpeningPress()) { GlText("Назад", Modifier.padding(12.dp), style = Gl.type.title) }
                    FocusCard(onClick = { onToggle(item.id); actionPlaylist = null }, modifier = Modifier.fillMaxWidth()) {
                        GlText(if (item.enabled) "Выключить источник" else "Включить источник", Modifier.padding(12.dp), style = Gl.type.title)
                    }
                    // Refresh is offered only for enabled sources.
                    if (item.enabled) {
                        FocusCard(onClick = { onRefresh(item.id); actionPlaylist = null }, modifier = Modifier.fillMaxWidth()) { GlText("Обновить источник", Modifier.padding(12.dp), style = Gl.type.title) }
                    }
                    // The EPG shift moves in 30-minute steps and wraps: 690 becomes 720, 720
                    // becomes -720, and -720 becomes -690; any value of 720 or more jumps straight
                    // to -720.
                    FocusCard(onClick = { val next = if (item.epgShiftMinutes >= 720) -720 else item.epgShiftMinutes + 30; onEpgShift(item.id, next); actionPlaylist = item.copy(epgShiftMinutes = next) }, modifier = Modifier.fillMaxWidth()) {
                        GlText("Сдвиг EPG источника: ${item.epgShiftMinutes} мин · OK +30", Modifier.padding(12.dp), style = Gl.type.title)
                    }
                    // Built-in sources get no terms review, rename or delete options, matching
                    // PlaylistRow, which refuses to arm them.
                    if (item.kind != PlaylistKind.BUILTIN) {
                        FocusCard(onClick = { onReviewTerms(); actionPlaylist = null }, modifier = Modifier.fillMaxWidth()) { GlText("Проверить условия добавления", Modifier.padding(12.dp), style = Gl.type.title) }
                        // The current title seeds renameText, and the menu closes so only the
                        // rename dialog is open.
                        FocusCard(onClick = { renameText = item.title; renamePlaylist = item; actionPlaylist = null }, modifier = Modifier.fillMaxWidth()) { GlText("Название источника", Modifier.padding(12.dp), style = Gl.type.title) }
                        // The first press only sets confirmDelete and changes the label; the
                        // second removes the playlist, raises the undo strip and closes the menu.
                        FocusCard(onClick = { if (confirmDelete) { onRemove(item.id); pendingUndo = item; actionPlaylist = null } else confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                            GlText(if (confirmDelete) "Подтвердить удаление источника" else "Удалить источник", Modifier.padding(12.dp), style = Gl.type.title)
                        }
                    }
                }
            }
            // Keyed on the playlist id, so focus lands on Back once for each playlist the menu
            // opens for.
            LaunchedEffect(item.id) { runCatching { focus.requestFocus() } }
        }
    }
    renamePlaylist?.let { target ->
        val focus = remember(target.id) { FocusRequester() }
        Dialog(onDismissRequest = { renamePlaylist = null }) {
            GlassPanel(focused = true) {
                Column(Modifier.width(620.dp).padding(24.dp)) {
                    GlText("Название источника", style = Gl.type.headline, color = Gl.colors.textHigh)
                    // Input is cut to 120 characters; on done, a blank name is ignored but the
                    // dialog still closes without renaming.
                    TvKeyboard(value = renameText, onValueChange = { renameText = it.take(120) }, layout = KeyboardLayout.Text, columns = 12, keySize = 34.dp, firstKeyFocus = focus, onDone = { if (renameText.isNotBlank()) onRename(target.id, renameText); renamePlaylist = null })
                }
            }
            LaunchedEffect(target.id) { runCatching { focus.requestFocus() } }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            GlText(
                "Плейлисты",
                style = Gl.type.display,
                color = Gl.colors.textHigh,
            )
            Spacer(Modifier.height(GlDims.space1))
            GlText(
                "OK — меню источника · Удерживайте OK — удалить · МЕНЮ — то же",
                style = Gl.type.label,
                color = Gl.colors.textMid,
            )
            Spacer(Modifier.height(GlDims.space4))
            // The list takes 70% of the width, the same as the undo strip below, and its extra
            // bottom padding lets the last rows scroll clear of the bottom edge.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(0.7f).fillMaxHeight(),
                contentPadding = PaddingValues(bottom = GlDims.space6 * 2),
                verticalArrangement = Arrangement.spacedBy(GlDims.space2),
            ) {
                item {
                    FocusCard(
                        onClick = onAdd,
                        modifier = Modifier.fillMaxWidth().focusRequester(addFocus),
                        onFocusChanged = { focused ->
                            // Each arrival on Add stops the pending focus reclaim.
                            addFocused = focused
                            if (focused) addArrivals += 1
                        },
                    ) {
                        Row(Modifier.padding(horizontal = GlDims.space4, vertical = GlDims.space3), verticalAlignment = Alignment.CenterVertically) {
                            GlIcon(GlIcons.playlists, Modifier, 20.dp, Gl.colors.textMid)
                            Spacer(Modifier.width(GlDims.space3))
                            Column { GlText("Добавить ссылку", style = Gl.type.title, color = Gl.colors.textHigh); GlText("Откроется клавиатура", style = Gl.type.label, color = Gl.colors.textLow) }
                        }
                    }
                }
                item(key = "review-terms") {
                    FocusCard(onClick = { onReviewTerms() }, modifier = Modifier.fillMaxWidth()) { GlText("Проверить условия добавления", Modifier.padding(12.dp), style = Gl.type.title) }
                }
                // Rows are keyed by playlist id, so per-row remembered state such as builtinNotice
                // follows its playlist when the list changes; the callbacks read playlists[index]
                // when invoked, and a row delete also disarms so the 4 s timer stops.
                items(playlists.size, key = { playlists[it].id }) { index ->
                    PlaylistRow(
                        playlist = playlists[index],
                        confirming = confirmingId == playlists[index].id,
                        // OK opens the source menu.
                        onOpenMenu = { confirmDelete = false; actionPlaylist = playlists[index] },
                        onArm = { confirmingId = playlists[index].id },
                        onCancel = { confirmingId = null },
                        onDelete = {
                            val target = playlists[index]
                            onRemove(target.id)
                            pendingUndo = target
                            confirmingId = null
                        },
                        focusRequester = returnFocus.takeIf { playlists[index].id == focusReturnId },
                    )
                }
            }
        }
        // Transient undo strip, shown for CONFIRM_WINDOW_MS after a delete.
        AnimatedVisibility(
            visible = pendingUndo != null,
            enter = fadeIn(tween(160, easing = GlMotion.emphasized)) +
                slideInVertically(tween(160, easing = GlMotion.emphasized)) { it / 3 },
            exit = fadeOut(tween(220, easing = GlMotion.exit)) +
                slideOutVertically(tween(220, easing = GlMotion.exit)) { it / 3 },
            // Same width as the list.
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(0.7f)
                .padding(bottom = GlDims.space4),
        ) {
            // The strip content is built only while pendingUndo is non-null, and its restore path
            // clears pendingUndo after calling onRestore.
            pendingUndo?.let { removed ->
                UndoStrip(
                    playlist = removed,
                    onRestore = {
                        onRestore(removed)
                        pendingUndo = null
                    },
                    focusRequester = undoFocus,
                )
            }
        }
    }
}

/**
 * One configured playlist. Holding OK arms the row (error-red ring, prompt
 * text) and holding it again deletes; any other key disarms.
 * Built-in rows cannot be removed.
 */
@Composable
internal fun PlaylistRow(
    playlist: Playlist,
    confirming: Boolean,
    onOpenMenu: () -> Unit,
    onArm: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // Whether the playlist is enabled drives the check icon, the "выключен" prefix and FocusCard's
    // current flag.
    val enabled = playlist.enabled
    // The notice for a built-in long press is remembered per playlist id and cleared by the effect
    // below after CONFIRM_WINDOW_MS.
    var builtinNotice by remember(playlist.id) { mutableStateOf(false) }
    LaunchedEffect(builtinNotice) {
        if (builtinNotice) {
            delay(CONFIRM_WINDOW_MS)
            builtinNotice = false
        }
    }
    // OK disarms the row, then opens the menu. A long press shows the notice on built-in rows,
    // deletes when the row is already armed, and arms it otherwise.
    FocusCard(
        onClick = {
            onCancel()
            onOpenMenu()
        },
        modifier = Modifier
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .fillMaxWidth()
            .then(
                if (confirming) {
                    // While armed, the row gets an error-coloured ring in the card shape on top of
                    // its normal look.
                    Modifier.border(
                        GlDims.focusRing,
                        Gl.colors.error,
                        Gl.shapes.card,
                    )
                } else Modifier,
            )
            .onKeyEvent { event ->
                if (!confirming || event.type != KeyEventType.KeyDown) {
                    // Only key-down events on an armed row are looked at, and every path returns
                    // false, so this handler never consumes a key.
                    return@onKeyEvent false
                }
                // These keys leave the armed state untouched so OK can deliver the second long
                // press and Back can reach the page's BackHandler.
                when (event.key) {
                    // Menu/Info, OK and Back keep their own meaning while armed.
                    Key.Menu,
                    Key.Info,
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.NumPadEnter,
                    Key.Back,
                    -> false
                    // Any other key disarms and falls through to normal handling.
                    else -> {
                        // Any other key, such as a D-pad move, disarms the row and still passes
                        // through, so navigation works as usual.
                        onCancel()
                        false
                    }
                }
            },
        current = enabled,
        onLongClick = {
            if (playlist.kind == PlaylistKind.BUILTIN) builtinNotice = true else if (confirming) onDelete() else onArm()
        },
    ) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GlText(
                        playlist.title,
                        style = Gl.type.title,
                        color = Gl.colors.textHigh,
                    )
                    if (enabled) {
                        Spacer(Modifier.width(GlDims.space2))
                        GlIcon(GlIcons.check, Modifier, 14.dp, Gl.colors.textHigh)
                    }
                }
                Spacer(Modifier.height(GlDims.space1))
                GlText(
                    when {
                        // The label is chosen by priority: the armed prompt first, then the
                        // built-in notice, then the source description.
                        confirming -> "Ещё раз удерживайте OK или нажмите МЕНЮ — удалить · НАЗАД — отмена"
                        builtinNotice -> "Встроенный плейлист нельзя удалить — его можно только выключить"
                        else -> {
                            // User sources are labelled as such; a built-in source is described by
                            // whether its url is blank or not.
                            val source = if (playlist.kind != PlaylistKind.BUILTIN) "пользовательский источник" else if (playlist.url.isNotBlank()) "с нашего сервера" else "сервер не задан в сборке"
                            if (!enabled) "выключен · $source" else source
                        }
                    },
                    style = Gl.type.label,
                    color = when {
                        confirming -> Gl.colors.error
                        builtinNotice -> Gl.colors.textHigh
                        else -> Gl.colors.textLow
                    },
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                GlText(
                    "${playlist.channelCount} каналов",
                    style = Gl.type.mono,
                    color = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
                )
                // An updatedAt of zero or less hides the date line.
                if (playlist.updatedAt > 0) {
                    Spacer(Modifier.height(GlDims.space1))
                    GlText(
                        formatDay(playlist.updatedAt),
                        style = Gl.type.mono,
                        color = Gl.colors.textLow,
                    )
                }
            }
        }
    }
}

/** Bottom notice for a just-deleted playlist with a restore button. */
@Composable
private fun UndoStrip(playlist: Playlist, onRestore: () -> Unit, focusRequester: FocusRequester) {
    // The panel spans the width given by the page's AnimatedVisibility, which is 70% to match the
    // list.
    GlassPanel(modifier = Modifier.fillMaxWidth().consumeOpeningPress(), focused = true) {
        Row(modifier = Modifier.fillMaxWidth().padding(GlDims.space4), verticalAlignment = Alignment.CenterVertically) {
            GlText("Плейлист «${playlist.title}» удалён", modifier = Modifier.weight(1f), style = Gl.type.label, color = Gl.colors.textHigh)
            Spacer(Modifier.width(GlDims.space4))
            // The restore button carries undoFocus, which the page's pendingUndo effect requests
            // as soon as the strip appears.
            FocusCard(onClick = onRestore, modifier = Modifier.focusRequester(focusRequester), shape = Gl.shapes.chip) { GlText("Восстановить", Modifier.padding(horizontal = GlDims.space3, vertical = GlDims.space2), style = Gl.type.label, color = Gl.colors.textHigh) }
        }
    }
}
