/*
 * Builds the channel search screen as two columns: the query input on the left and what the query
 * finds on the right. Every edit, whether typed, erased or cleared, goes to
 * MainViewModel.setSearch, and the screen redraws from the searchText and searchResults flows it
 * collects. Which input is shown follows the keyboard mode in settings: the built-in TvKeyboard,
 * or a text field that uses the system IME. FocusRequesters link the two columns, and two launched
 * effects decide where focus lands when the screen opens or when a row is restored. The results
 * list appears only when the trimmed query has at least two characters and there are matches.
 */
package com.talvetor.tv.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.store.SearchKeyboardMode
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.KeyboardLayout
import com.talvetor.tv.ui.components.TvKeyboard
import com.talvetor.tv.ui.home.ChannelList
import com.talvetor.tv.ui.home.ChannelLogo
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.delay

/**
 * Channel search: the query input sits in the left column (the built-in TV
 * keyboard or the system IME, depending on [SearchKeyboardMode]), the
 * results in the right column. Filtering always runs through
 * [MainViewModel.setSearch].
 */
@Composable
fun SearchScreen(
    vm: MainViewModel,
    railFocus: FocusRequester,
    listState: LazyListState,
    onChannelClick: (Channel) -> Unit,
    onChannelMenu: (ch: Channel, row: String?) -> Unit,
    rowToRefocus: String?,
    onRowRefocused: () -> Unit,
) {
    // Each value is collected with lifecycle awareness, so any emission from the view model
    // recomposes the screen, and the lambdas below always read the current query.
    val query by vm.searchText.collectAsStateWithLifecycle()
    val results by vm.searchResults.collectAsStateWithLifecycle()
    val home by vm.home.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Any mode other than SYSTEM counts as the built-in keyboard, so useSystem and builtInKeyboard
    // are always opposites.
    val useSystem = settings.searchKeyboardMode == SearchKeyboardMode.SYSTEM
    val builtInKeyboard = !useSystem
    val firstKey = remember { FocusRequester() }
    val systemFieldFocus = remember { FocusRequester() }
    val openKeyboardBtn = remember { FocusRequester() }
    // Target for RIGHT from the input column; handed to the results list, which shows from two
    // characters on.
    val resultsAnchor = remember { FocusRequester() }
    // Uses the same two-character floor as the status line. For example, " a " trims to "a" with
    // length 1, so this is false even if results still holds entries.
    val resultsListed = query.trim().length >= 2 && results.isNotEmpty()

    // Null when no software keyboard controller is available; every use below calls through ?. and
    // so does nothing in that case.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Run entry focus exactly once per entry, and not when returning to a row.
    var entryFocusHandled by remember { mutableStateOf(false) }
    // The keys restart this effect when rowToRefocus or the keyboard mode changes, but the flag
    // lets only the first run act. If the screen opens with a row to restore, the flag is still
    // set, so clearing that row later never steals focus back to the input. The flag lives in
    // remember, so it resets only when SearchScreen leaves composition.
    LaunchedEffect(rowToRefocus, builtInKeyboard) {
        if (!entryFocusHandled) {
            entryFocusHandled = true
            if (rowToRefocus == null) {
                focusInput(builtInKeyboard, keyboardController, firstKey, systemFieldFocus)
            }
        }
    }

    // Returning to a row while there are no results: drop the pending
    // refocus and put focus back on the input instead.
    LaunchedEffect(rowToRefocus, results.isEmpty(), home.loading) {
        if (rowToRefocus == null) return@LaunchedEffect
        if (!home.loading && results.isEmpty()) {
            onRowRefocused()
            focusInput(builtInKeyboard, keyboardController, firstKey, systemFieldFocus)
        }
    }

    // With the built-in keyboard, BACK erases the last character while the
    // query is not empty.
    BackHandler(enabled = !useSystem && query.isNotEmpty()) {
        vm.setSearch(query.dropLast(1))
    }

    // The key handler sits on the outer Row, so it sees key events that a focused child inside
    // either column did not consume.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Gl.colors.canvas)
            .padding(
                start = GlDims.railWidth + GlDims.gutter,
                top = GlDims.overscanV,
                end = GlDims.overscanH, bottom = GlDims.overscanV,
            )
            // Backspace / Delete erase the last character when the built-in
            // keyboard is used.
            .onKeyEvent { ev ->
                if (
                    builtInKeyboard && ev.type == KeyEventType.KeyDown &&
                    (ev.key == Key.Backspace || ev.key == Key.Delete)
                ) {
                    // Returning true consumes the key. In system mode it returns false, and the
                    // text field's own editing handles these keys.
                    vm.setSearch(query.dropLast(1)); true
                } else false
            },
        verticalAlignment = Alignment.Top,
    ) {
        // ── Left column — query, keyboard and keyboard-backed actions. ──
        Column(
            modifier = Modifier
                .width(452.dp)
                .fillMaxHeight()
                .focusGroup()
                .focusProperties {
                    // LEFT leaves to the rail, RIGHT to the results.
                    exit = { dir ->
                        when (dir) {
                            // Only LEFT and RIGHT are redirected. Up, down and the other
                            // directions keep the default focus search inside the group.
                            FocusDirection.Left -> railFocus
                            // FocusRequester.Default means normal geometric search, used when the
                            // list is not composed and resultsAnchor has no target.
                            FocusDirection.Right -> if (resultsListed) resultsAnchor else FocusRequester.Default
                            else -> FocusRequester.Default
                        }
                    }
                },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            GlText("Поиск канала", style = Gl.type.display, color = Gl.colors.textHigh)
            Spacer(Modifier.height(GlDims.space2))

            // Built-in mode: erase and clear chips above the on-screen keyboard.
            if (!useSystem) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GlDims.space2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Deletes one character per press, the same step as BACK and the
                    // Backspace/Delete keys.
                    EraseButton(
                        label = "Стереть",
                        onClick = { vm.setSearch(query.dropLast(1)) },
                    )
                    // Without a results list rightTarget is null, and RIGHT falls back to default
                    // focus search.
                    EraseButton(
                        label = "Очистить",
                        // RIGHT from the reset chip goes to the results, when
                        // there are any.
                        rightTarget = if (resultsListed) resultsAnchor else null,
                        onClick = { vm.setSearch("") },
                    )
                }
                Spacer(Modifier.height(GlDims.space3))
                // firstKey is given to the keyboard so that focusInput and the list's leftTarget
                // can both land on its first key.
                TvKeyboard(
                    value = query,
                    onValueChange = vm::setSearch,
                    layout = KeyboardLayout.Text,
                    modifier = Modifier.fillMaxWidth(),
                    firstKeyFocus = firstKey,
                )
            } else {
                // System mode: a text field, plus a button that opens the IME.
                GlText(
                    text = "Используется системная клавиатура Android",
                    style = Gl.type.label,
                    color = Gl.colors.textLow,
                )
                Spacer(Modifier.height(GlDims.space3))
                // focused is passed as true, so the panel looks focused whether or not the field
                // has focus.
                GlassPanel(Modifier.fillMaxWidth(), focused = true) {
                    // Each IME edit goes straight to setSearch, so results update as the user
                    // types, not only when Search is pressed.
                    BasicTextField(
                        value = query,
                        onValueChange = vm::setSearch,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(systemFieldFocus)
                            // RIGHT leaves the field for the results, if
                            // there are any.
                            .onPreviewKeyEvent { ev ->
                                if (
                                    ev.type == KeyEventType.KeyDown &&
                                    ev.key == Key.DirectionRight && results.isNotEmpty()
                                ) {
                                    // The preview handler runs before the text field sees the key,
                                    // so RIGHT moves focus instead of the caret. Unlike
                                    // resultsListed, this checks only results.isNotEmpty().
                                    // runCatching absorbs the failure requestFocus raises when
                                    // resultsAnchor is not attached.
                                    keyboardController?.hide()
                                    runCatching { resultsAnchor.requestFocus() }
                                    true
                                } else false
                            }
                            .padding(
                                horizontal = GlDims.space4, vertical = GlDims.space3,
                            ),
                        textStyle = Gl.type.title.copy(
                            color = Gl.colors.textHigh,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(Gl.colors.accent),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search,
                            showKeyboardOnFocus = false,
                        ),
                        keyboardActions = KeyboardActions(
                            onSearch = { keyboardController?.hide() },
                        ),
                        decorationBox = { inner ->
                            // Placeholder while the query is empty.
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder is drawn before inner(), so the caret and text
                                // field render above it.
                                if (query.isEmpty()) {
                                    GlText(
                                        text = "Введите название канала",
                                        style = Gl.type.body,
                                        color = Gl.colors.textLow,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                }
                // showKeyboardOnFocus is false, so focusing the field does not open the IME by
                // itself. This button and focusInput each call show() on purpose. The
                // ImeAction.Search callback only hides the IME, because filtering has already run
                // on every change.
                Spacer(Modifier.height(GlDims.space2))
                // Focuses the text field and shows the system IME.
                EraseButton(
                    label = "Открыть клавиатуру",
                    modifier = Modifier.focusRequester(openKeyboardBtn),
                    rightTarget = if (resultsListed) resultsAnchor else null,
                    onClick = {
                        runCatching { systemFieldFocus.requestFocus() }
                        keyboardController?.show()
                    },
                )
            }
        }

        // The right column takes all width left over after the fixed 452.dp input column and this
        // spacer.
        Spacer(Modifier.width(GlDims.space5))

        // ── Right column — results. ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Status line above the list, capped at two lines.
            val trimmed = query.trim()
            // Cases are checked in order. Example: "ab " trims to "ab" (length 2), so it passes
            // the floor, and with zero results the second message shows the trimmed text.
            val statusText = when {
                trimmed.length < 2 -> "Наберите хотя бы два символа, чтобы начать поиск"
                results.isEmpty() -> "Ничего не найдено по запросу «$trimmed»"
                else -> "Найдено: ${results.size}"
            }
            GlText(
                text = statusText,
                modifier = Modifier.fillMaxWidth(),
                style = Gl.type.headline,
                color = Gl.colors.textMid,
                maxLines = 2,
                align = TextAlign.Center,
            )
            Spacer(Modifier.height(GlDims.space3))
            // Uses the same three cases as statusText, so the body always matches the status line.
            when {
                trimmed.length < 2 -> {
                    // Only the status line is shown below the search floor.
                }
                // Offers up to the first six channels from home as suggestions. With fewer
                // channels all are shown, and with none only the hint line appears.
                results.isEmpty() -> {
                    EmptySearchState(
                        suggestions = home.channels.take(6),
                        logoFor = { home.logoFor(it) },
                        loader = vm.container.logoLoader,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> {
                    // leftTarget points back at the active input for the current mode, and the list
                    // takes resultsAnchor as its entry, so RIGHT from the input lands on the results.
                    ChannelList(
                        channels = results,
                        state = listState,
                        focusedId = null,
                        epgNow = home.epg.now,
                        logoFor = { home.logoFor(it) },
                        favorites = favorites,
                        favoriteKey = vm.container.playlists::favoriteKey,
                        loader = vm.container.logoLoader,
                        onFocus = {},
                        onClick = onChannelClick,
                        modifier = Modifier.fillMaxSize(),
                        onMenu = onChannelMenu,
                        entryFocus = resultsAnchor,
                        leftTarget = if (!useSystem) firstKey else openKeyboardBtn,
                        returnFocusTo = rowToRefocus,
                        onFocusReturned = onRowRefocused,
                    )
                }
            }
        }
    }
}

/**
 * Built-in mode only focuses the first key and returns without touching the IME. System mode
 * focuses the text field, waits 100 ms, then asks the controller to show the IME. Because it is
 * suspend, a restart of the calling LaunchedEffect during the delay cancels it before show().
 */
private suspend fun focusInput(
    builtInKeyboard: Boolean,
    controller: androidx.compose.ui.platform.SoftwareKeyboardController?,
    firstKey: FocusRequester,
    systemFieldFocus: FocusRequester,
) {
    if (builtInKeyboard) {
        // runCatching keeps a requester that is not yet attached from throwing out of the launched
        // effect.
        runCatching { firstKey.requestFocus() }
        return
    }
    runCatching { systemFieldFocus.requestFocus() }
    // Give the field a beat to take focus before asking for the IME.
    delay(100)
    controller?.show()
}

/**
 * Empty-result panel: a hint line, then a row of suggested channel logos.
 */
@Composable
private fun EmptySearchState(
    suggestions: List<Channel>,
    logoFor: (Channel) -> String?,
    loader: LogoLoader,
    modifier: Modifier = Modifier,
) {
    // The column uses the full size it is given and centres its content on both axes.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlText(
            text = "Попробуйте другое написание",
            style = Gl.type.body,
            color = Gl.colors.textLow,
            align = TextAlign.Center,
        )
        // The label and logo row are skipped entirely when there are no suggestions.
        if (suggestions.isNotEmpty()) {
            Spacer(Modifier.height(GlDims.space6))
            GlText(
                text = "МОЖЕТ БЫТЬ, ЭТИ",
                style = Gl.type.label, color = Gl.colors.textLow,
            )
            Spacer(Modifier.height(GlDims.space2))
            Row(
                horizontalArrangement = Arrangement.spacedBy(GlDims.space3),
                verticalAlignment = Alignment.Top,
            ) {
                // Logos only, so these entries are not focusable.
                for (ch in suggestions) {
                    ChannelLogo(ch, loader, logoFor(ch))
                }
            }
        }
    }
}

/**
 * Chip-shaped action button. When [rightTarget] is set, RIGHT moves focus
 * to it.
 */
@Composable
private fun EraseButton(
    label: String,
    modifier: Modifier = Modifier,
    rightTarget: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Every chip uses the theme's chip shape, whatever the label.
    val chipShape = Gl.shapes.chip
    // The right override is added on top of the caller's modifier, so a focusRequester passed in,
    // as the open-keyboard button does, is kept. With a null target, RIGHT uses normal focus
    // search.
    val edgeModifier = if (rightTarget != null) {
        modifier.focusProperties { right = rightTarget }
    } else {
        modifier
    }
    // FocusCard supplies the focused flag, which switches the label between high and mid text
    // colour.
    FocusCard(
        onClick = onClick,
        modifier = edgeModifier,
        shape = chipShape,
    ) { focused ->
        Box(
            modifier = Modifier.padding(
                horizontal = GlDims.space3, vertical = GlDims.space2,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            GlText(
                label,
                style = Gl.type.label,
                color = if (focused) Gl.colors.textHigh else Gl.colors.textMid,
            )
        }
    }
}
