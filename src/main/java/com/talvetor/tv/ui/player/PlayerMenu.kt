/*
 * Builds the player's side settings panel as a stack of pages: a root list of rows and, over it, a
 * submenu card for whichever page is on top. PlayerMenu owns the page stack, the card anchor and
 * the measured body height, and hands them to MenuBody. MenuBody keeps RootPage composed and
 * animates the card in whenever the stack holds more than one page. Root rows record their own y
 * position through rememberAnchorTracker, then push a page with that anchor and a focus key; back
 * pops one page, and on the last page it closes the menu. Two FirstFocus holders drive focus: one
 * restores the root row that opened the card, the other claims the first row of each card page.
 */
package com.talvetor.tv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.record.LocalBufferState
import com.talvetor.tv.data.record.RecorderState
import com.talvetor.tv.data.record.busyChannelId
import com.talvetor.tv.data.record.lengthLabel
import com.talvetor.tv.data.record.sizeLabel
import com.talvetor.tv.data.store.AspectMode
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.player.TrackOption
import com.talvetor.tv.player.qualityLabel
import com.talvetor.tv.player.qualityOptions
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.home.qualityTag
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.record.RecordControl
import com.talvetor.tv.ui.record.rememberRecordControl
import com.talvetor.tv.ui.settings.AudioControls
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import com.talvetor.tv.ui.theme.GlMotion
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Marks a row as the target of a FirstFocus: it attaches the requester and sets reached once the
 * row really gains focus, which is what ends claim's retry loop.
 */
private fun Modifier.firstFocus(target: FirstFocus): Modifier =
    onFocusChanged { if (it.isFocused) target.reached = true }
        .focusRequester(target.requester)

/**
 * Together these bound a claim to six tries, each a frame plus 50 ms apart, so roughly 300 ms or a
 * little more before it gives up without an error.
 */
private const val FOCUS_CLAIM_ATTEMPTS = 6
private const val FOCUS_CLAIM_INTERVAL_MS = 50L

// Keeps requesting focus, one frame and a short pause apart, until the target reports it or attempts run out.
private suspend fun FirstFocus.claim() {
    // Cleared first so a flag left from an earlier page or row cannot end the loop before the new
    // target is focused.
    reached = false
    repeat(FOCUS_CLAIM_ATTEMPTS) {
        if (reached) return
        // Waiting one frame lets the target be composed and its focusRequester attached before
        // focus is asked for.
        withFrameNanos { }
        // requestFocus throws while the requester is attached to no node; runCatching turns that
        // into a failed try that the next iteration repeats.
        runCatching { requester.requestFocus() }
        delay(FOCUS_CLAIM_INTERVAL_MS)
    }
}

/**
 * A lazy list composes only rows near the viewport, so the row's index is scrolled into view and
 * given a frame to lay out before its requester can take focus through claim.
 */
private suspend fun restoreRootFocus(listState: LazyListState, index: Int, target: FirstFocus) {
    listState.scrollToItem(index)
    withFrameNanos { }
    target.claim()
}

/**
 * The custom style shows the fixed word; any other style shows its own label.
 */
private fun SubtitlePrefs.styleLabel(): String =
    if (style == SubtitleStyleChoice.CUSTOM) "Custom" else style.label

/**
 * Toggles only between White and Yellow; any other text colour is returned unchanged.
 */
private fun SubtitlePrefs.flipTextColor(): SubtitlePrefs = when (textColor) {
    SubtitleColor.White -> copy(textColor = SubtitleColor.Yellow)
    SubtitleColor.Yellow -> copy(textColor = SubtitleColor.White)
    else -> this
}

/**
 * One-way: Auto becomes Solid, and every other background is kept as it is.
 */
private fun SubtitlePrefs.flipBackground(): SubtitlePrefs =
    if (background == SubtitleBackgroundChoice.Auto) copy(background = SubtitleBackgroundChoice.Solid) else this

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
    // Page stack with Root at the bottom; back pops only while more than one page remains, so Root
    // is never removed and last() always has a page.
    var pages by remember { mutableStateOf(listOf<MenuPage>(MenuPage.Root)) }
    val current = pages.last()
    val settings by vm.settings.collectAsStateWithLifecycle()
    // rootFocus brings focus back to the root row that opened the card; pageFocus lands on the
    // first row of whatever card page is on top.
    val rootFocus = remember { FirstFocus() }
    val pageFocus = remember { FirstFocus() }
    // cardAnchorPx is the y of the root row that opened the current card and places the card;
    // bodyHeightPx is the measured body height that keeps the card inside. Both stay 0 until
    // measured.
    var cardAnchorPx by remember { mutableFloatStateOf(0f) }
    var bodyHeightPx by remember { mutableFloatStateOf(0f) }

    // Назад: снимает верхнюю страницу, с корня закрывает меню.
    fun back() {
        if (pages.size > 1) pages = pages.dropLast(1) else onClose()
    }

    // Переход с корня: запоминает позицию карточки и кладёт страницу в стопку.
    fun openFromRoot(page: MenuPage, anchorPx: Float, title: String) {
        // Despite the parameter name, callers pass the row's focus key ("audio", "subs", …) here,
        // and RootPage uses it to refocus that row once the stack is back at root.
        rootFocus.key = title
        cardAnchorPx = anchorPx
        // Only a push from root moves the anchor; pages opened from inside a card keep it, so
        // deeper pages appear at the same height.
        pages = pages + page
    }

    // Переход со страницы раздела.
    fun openFromCard(page: MenuPage) {
        pages = pages + page
    }

    // The system back key is routed through back, so it pops one page at a time and leaves the
    // player only via onClose at root.
    BackHandler { back() }

    // При смене страницы (кроме корня) фокус ставится на первую строку карточки.
    LaunchedEffect(current) {
        // Root focus is handled by RootPage's own effect once root turns interactive again, so
        // this effect only serves card pages; keying by current restarts it on every push and pop.
        if (current is MenuPage.Root) return@LaunchedEffect
        pageFocus.claim()
    }

    // The full-screen Box dims the video with a 35 % black scrim and hosts the 400 dp panel pinned
    // to the right edge.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.TopStart) {
        val stroke = Gl.colors.stroke
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(400.dp)
                .fillMaxHeight()
                .background(Gl.colors.canvasElevated)
                .drawBehind {
                    // A 1 px line at x = 0 over the panel's full height draws its left border.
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
            // A null channel leaves an empty subtitle line rather than removing it, so the layout
            // below does not shift.
            GlText(channel?.name ?: "", style = Gl.type.label, color = Gl.colors.textLow)
            Spacer(Modifier.height(GlDims.space4))

            // weight(1f) gives the body all height left under the header; MenuBody reports that
            // height back into bodyHeightPx for clamping the card.
            val pageModifier = Modifier.weight(1f).fillMaxWidth()
            MenuBody(
                pageModifier,
                { bodyHeightPx = it },
                vm,
                playerState,
                channel,
                settings,
                pages,
                current,
                rootFocus,
                pageFocus,
                cardAnchorPx,
                bodyHeightPx,
                ::openFromRoot,
                ::openFromCard,
                ::back,
                onClose,
            )
        }
    }
}

/**
 * Thin read and write helpers over a MutableState or MutableFloatState; each only reads or assigns
 * value or floatValue.
 */
private fun pagesOf(state: MutableState<List<MenuPage>>): List<MenuPage> = state.value

private fun panelOffsetOf(state: MutableFloatState): Float = state.floatValue

private fun panelHeightOf(state: MutableFloatState): Float = state.floatValue

private fun setPages(state: MutableState<List<MenuPage>>, pages: List<MenuPage>) { state.value = pages }

private fun setPanelOffset(state: MutableFloatState, offset: Float) { state.floatValue = offset }

private fun setPanelHeight(state: MutableFloatState, height: Float) { state.floatValue = height }

// Opens a page from the root list, remembering which root row to refocus on return.
private fun openFromRoot(
    firstRow: FirstFocus,
    panelOffset: MutableFloatState,
    pages: MutableState<List<MenuPage>>,
    page: MenuPage,
    top: Float,
    key: String?,
) {
    firstRow.key = key
    setPanelOffset(panelOffset, top)
    setPages(pages, pagesOf(pages) + page)
}

private fun openFromCard(pages: MutableState<List<MenuPage>>, page: MenuPage) {
    setPages(pages, pagesOf(pages) + page)
}

// Pops the top page, or closes the menu when only the root page is left.
private fun back(onClose: () -> Unit, pages: MutableState<List<MenuPage>>) {
    if (pagesOf(pages).size > 1) {
        setPages(pages, pagesOf(pages).dropLast(1))
        return
    }
    onClose()
}

private fun onBack(onClose: () -> Unit, pages: MutableState<List<MenuPage>>) {
    back(onClose, pages)
}

// Vertical line along the left edge.
private fun DrawScope.drawDivider(color: Color) {
    // The stroke width is GlDims.idleRing in pixels, the same dimension the submenu card uses for
    // its border.
    drawLine(
        color,
        Offset(0f, 0f),
        Offset(0f, size.height),
        strokeWidth = GlDims.idleRing.toPx(),
    )
}

private fun onPanelHeightChanged(panelHeight: MutableFloatState, height: Float) {
    setPanelHeight(panelHeight, height)
}

/**
 * Root list of the panel. It decides which rows exist, works out the list index of the row to
 * focus, and restores focus there whenever root becomes interactive. interactive is false while a
 * card is open and is passed on to the rows as their enabled flag.
 */
@Composable
private fun RootPage(
    vm: MainViewModel,
    playerState: PlayerUiState,
    channel: Channel?,
    aspect: AspectMode,
    interactive: Boolean,
    firstRow: FirstFocus,
    onOpen: (MenuPage, top: Float, firstFocus: String) -> Unit,
    onClose: () -> Unit,
) {
    val favoriteIds by vm.favorites.collectAsStateWithLifecycle()
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    // The source row shows the title of the playlist whose id matches the playing channel's
    // playlistId; with no match this is null and the row is left out.
    val playlistTitle =
        playlists.firstOrNull { it.id == playerState.target?.channel?.playlistId }
            ?.title
    // Favourites are held as keys, so membership is checked on the key that favoriteKey derives
    // for this channel.
    val inFavorites = channel != null && vm.container.playlists.favoriteKey(channel) in favoriteIds
    val activeVariantState = vm.activeVariantId.collectAsStateWithLifecycle()
    val activeVariantId by activeVariantState
    val control = rememberRecordControl(vm)
    val recorderState = vm.container.recordings.state.collectAsStateWithLifecycle()
    val localBufferState = vm.player.localBuffer.state.collectAsStateWithLifecycle()
    val audio = playerState.audioTracks
    val subs = playerState.textTracks
    val quality = playerState.videoTracks
    val hasAudio = audio.isNotEmpty()
    val hasSubs = subs.isNotEmpty()
    val hasQuality = quality.isNotEmpty()
    // Default focus goes to the first section with content: audio when audio tracks exist, then
    // subtitles, otherwise the aspect row, which is always present.
    val initialFocus =
        when {
            hasAudio -> "audio"
            hasSubs -> "subs"
            else -> "aspect"
        }
    val activeVariant = channel?.variants?.find { it.id == activeVariantId }
    // The vote id exists only with a channel and stats enabled on this device; it is the active
    // variant's server stream id, falling back to the channel's.
    val voteStreamId =
        if (channel != null && vm.container.statsOnThisDevice()) {
            activeVariant?.serverStreamId ?: channel.serverStreamId
        } else {
            null
        }
    // Clamp the remembered target to the rows that actually render: hidden
    // ones fall back to the default row so focus never hangs on the void.
    val firstRowVisible =
        when (firstRow.key) {
            "audio" -> hasAudio
            "subs" -> hasSubs
            "quality" -> hasQuality
            "aspect" -> true
            "streams" -> (channel?.variants?.size ?: 0) > 1
            "vote" -> voteStreamId != null
            "advanced" -> true
            else -> false
        }
    // Example: the card was opened from "subs" but the new stream has no text tracks, so
    // firstRowVisible is false and focus goes to initialFocus.
    val firstKey = if (firstRowVisible) firstRow.key else initialFocus
    val listState = rememberLazyListState()
    val settingsState = vm.settings.collectAsStateWithLifecycle()
    val settings by settingsState
    // The local buffer rows need both the setting on and a live target.
    val showBuffer =
        settings.localBufferEnabled && playerState.target is PlayTarget.Live

    // List index that first focus is restored to.
    val playlistRows = if (playlistTitle != null) 1 else 0
    // These indices mirror the item order in rootPageItems: 0 sound header, 1 audio controls, 2
    // audio, 3 subs, 4 divider, 5 picture header, 6 aspect, 7 quality, 8 divider, 9 channel
    // header, then the optional source row, which shifts later rows by playlistRows. The else
    // branch is the advanced row: with a playlist title, a channel, a vote row and the buffer
    // shown it gives 1 + 10 + 1 + 3 + 3 = 18.
    val firstIndex =
        when (firstKey) {
            "streams" -> playlistRows + 10
            "aspect" -> 6
            "subs" -> 3
            "vote" -> playlistRows + 11
            "audio" -> 2
            "quality" -> 7
            else -> playlistRows + 10 +
                (if (channel != null) (if (voteStreamId != null) 1 else 0) + 3 + (if (showBuffer) 3 else 0) else 0)
        }
    // Keyed by interactive, so popping back to root scrolls to and refocuses the remembered row; a
    // change in which rows exist reruns it with the new index. Nothing happens while a card is
    // open.
    LaunchedEffect(interactive, firstKey, firstIndex) {
        if (interactive) restoreRootFocus(listState, firstIndex, firstRow)
    }

    LazyColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(GlDims.space2),
    ) {
        // The rows come from rootPageItems; its item order is what firstIndex above counts.
        rootPageItems(
            playlistTitle, channel, vm, showBuffer, interactive, settingsState,
            audio, hasAudio, onOpen, firstKey ?: initialFocus, firstRow,
            subs, hasSubs, aspect, hasQuality, quality, playerState,
            activeVariantState, inFavorites, recorderState, localBufferState, control, onClose,
        )
    }
}

/**
 * Attaches the first-focus modifier only when the two keys are equal; every other row gets a plain
 * Modifier. The comparison is symmetric, so callers may pass the keys in either order.
 */
private fun rootFocus(
    key: String,
    firstRow: FirstFocus,
    firstKey: String?,
): Modifier = if (firstKey == key) Modifier.firstFocus(firstRow) else Modifier

/**
 * Emits the root rows in a fixed order, with each section between a header item and a divider
 * item. A row that opens a page passes its key to onOpenPage, so the same row can be refocused
 * later. It also passes its tracked y, so the card opens level with it.
 */
private fun LazyListScope.rootPageItems(
    sourceOwner: String?,
    channel: Channel?,
    model: MainViewModel,
    showBuffer: Boolean,
    enabled: Boolean,
    settings: State<SettingsState>,
    audioTracks: List<TrackOption>,
    audioAvailable: Boolean,
    onOpenPage: (MenuPage, Float, String) -> Unit,
    focusKey: String,
    firstFocus: FirstFocus,
    subtitleTracks: List<TrackOption>,
    subtitlesAvailable: Boolean,
    aspectMode: AspectMode,
    qualityAvailable: Boolean,
    qualityTracks: List<TrackOption>,
    playerState: PlayerUiState,
    selectedStreamId: State<String?>,
    inFavorites: Boolean,
    recorderState: State<RecorderState>,
    localBuffer: State<LocalBufferState>,
    recordControl: RecordControl,
    onClose: () -> Unit,
) {
    item(content = ComposableSingletonsPlayerMenu.lambdaSoundSection)
    item {
        // AudioControls gets the settings snapshot read in this composition and writes changes
        // back through updateSettings; it is disabled while a card is open.
        AudioControls(settings.value, model.player.audioAvailability, enabled, model::updateSettings)
    }
    item("audio") {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        // The row shows the first selected track's label; with none selected stateLabel gives
        // "Авто" while tracks exist, or "Нет" when there are none.
        val selected = audioTracks.firstOrNull { it.selected }
        MenuRow(
            "Аудиодорожка",
            stateLabel(selected?.label, audioAvailable),
            anchorModifier.then(rootFocus(focusKey, firstFocus, "audio")),
            enabled = audioAvailable && enabled,
            onClick = {
                onOpenPage(
                    // Track type 1 is audio.
                    trackPage("Аудиодорожка", audioTracks) { model.player.selectTrack(1, it) },
                    readAnchorY(),
                    "audio",
                )
            },
        )
    }
    item("subs") {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        // With no selected text track the row reads "Выкл" while tracks exist, and "Нет" when
        // there are none.
        val selected = subtitleTracks.firstOrNull { it.selected }
        MenuRow(
            "Субтитры",
            stateLabel(selected?.label, subtitlesAvailable, "Выкл"),
            anchorModifier.then(rootFocus(focusKey, firstFocus, "subs")),
            enabled = subtitlesAvailable && enabled,
            onClick = {
                onOpenPage(
                    // Track type 3 is text (subtitles).
                    trackPage("Субтитры", subtitleTracks, true) { model.player.selectTrack(3, it) },
                    readAnchorY(),
                    "subs",
                )
            },
        )
    }
    item(content = ComposableSingletonsPlayerMenu.lambdaSoundDivider)
    item(content = ComposableSingletonsPlayerMenu.lambdaPictureSection)
    item("aspect") {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        MenuRow(
            "Формат картинки",
            aspectMode.title,
            anchorModifier.then(rootFocus(focusKey, firstFocus, "aspect")),
            enabled = enabled,
            onClick = {
                val entries = AspectMode.entries
                onOpenPage(
                    MenuPage.Options("Формат картинки", entries.map { it.title }, entries.indexOf(aspectMode)) { index ->
                        model.updateSettings { it.copy(aspect = entries[index]) }
                    },
                    readAnchorY(),
                    "aspect",
                )
            },
        )
    }
    item("quality") {
        qualityItem(qualityAvailable, qualityTracks, playerState, enabled, onOpenPage, focusKey, firstFocus)
    }
    item(content = ComposableSingletonsPlayerMenu.lambdaPictureDivider)
    item(content = ComposableSingletonsPlayerMenu.lambdaChannelSection)
    // sourceOwner is the playlist title, so its presence matches the playlistRows offset that
    // RootPage adds to focus indices.
    if (sourceOwner != null) {
        item("source-owner") { sourceItem(sourceOwner, enabled) }
    }
    if (channel != null) {
        item("streams") {
            streamsItem(channel, enabled, onOpenPage, selectedStreamId, model, focusKey, firstFocus)
        }
        // Prefer the server stream id of the selected variant, falling back to the channel's own.
        val serverStreamId = channel.variants.firstOrNull { it.id == selectedStreamId.value }?.serverStreamId
            ?: channel.serverStreamId
        // This uses the same variant fallback and stats check as voteStreamId in RootPage, so the
        // row exists exactly when its focus index counts it.
        if (serverStreamId != null && model.container.statsOnThisDevice()) {
            item("vote") { voteItem(serverStreamId, enabled, onOpenPage, model, focusKey, firstFocus) }
        }
        // The favourite and record rows carry no key and never take first focus.
        item { favoriteItem(inFavorites, enabled, model, channel) }
        // The local-buffer rows need both a channel and the buffer shown (live, setting on);
        // otherwise all three are left out.
        if (showBuffer) {
            item { bufferItem(enabled, model, localBuffer) }
            item { pauseItem(enabled, model) }
            item { returnToLiveItem(enabled, model) }
        }
        item { recordItem(channel, recordControl, enabled, recorderState) }
    }
    item("advanced") { advancedItem(enabled, onOpenPage, focusKey, firstFocus) }
    item(content = ComposableSingletonsPlayerMenu.lambdaChannelDivider)
    item { closeItem(enabled, onClose) }
}

// This file holds one part of the player's root menu: the builders for the quality, source,
// vote, favourite, local buffer and pause rows. It uses the members listed below, which are
// declared in other parts of the same file:
//   private fun rootFocus(focusKey: String, firstFocus: FirstFocus, key: String): Modifier
//   @Composable private fun rememberAnchorTracker(): Pair<Modifier, () -> Float>
//   fun stateLabel(value: String, available: Boolean, fallback: String? = null): String
//   private fun variantLabel(variants: List<Channel>, activeId: String): String
//   private fun variantsPage(variants: List<Channel>, activeId: String, onPick: (Channel) -> Unit): MenuPage.Options
//   @Composable private fun MenuRow(title: String, value: String?, modifier: Modifier = Modifier, …, enabled: Boolean, …, showChevron: Boolean = false, …, onClick: () -> Unit)
//   private fun selectedVariantId(state: State<String>): String
//   private fun localBufferState(state: State<LocalBufferState>): LocalBufferState
//   private fun setVoteState(state: MutableState<Boolean?>, vote: Boolean)
private fun selectedVariantId(state: State<String?>): String? = state.value

private fun localBufferState(state: State<LocalBufferState>): LocalBufferState = state.value

private fun setVoteState(state: MutableState<Boolean?>, vote: Boolean) { state.value = vote }

/**
 * Quality row; it opens MenuPage.Quality, which reads tracks live from player state rather than
 * from a list captured at click time.
 */
@Composable
private fun LazyItemScope.qualityItem(
    hasQualities: Boolean,
    qualities: List<TrackOption>,
    state: PlayerUiState,
    enabled: Boolean,
    openPage: (MenuPage, Float, String) -> Unit,
    focusKey: String,
    firstFocus: FirstFocus,
) {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        val current = if (hasQualities) qualityLabel(qualities, state.videoQuality, state.height)
            else "Видео недоступно"
        // The row opens only when qualities exist and enabled is true; otherwise the fallback text
        // is shown.
        MenuRow("Качество", current, modifier = anchorModifier.then(rootFocus(focusKey, firstFocus, "quality")), enabled = hasQualities && enabled,
            chevron = true, onClick = remember(openPage, readAnchorY) { { openPage(MenuPage.Quality, readAnchorY(), "quality") } })
}

@Composable
private fun LazyItemScope.sourceItem(sourceText: String, enabled: Boolean) {
            // The source row only displays the playlist title; its click handler does nothing.
            MenuRow("Источник", sourceText, enabled = enabled, onClick = remember { {} })
}

@Composable
private fun LazyItemScope.streamsItem(
    channel: Channel,
    interactive: Boolean,
    openPage: (MenuPage, Float, String) -> Unit,
    state: State<String?>,
    model: MainViewModel,
    focusKey: String,
    firstFocus: FirstFocus,
) {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        // Variants are remembered per channel, so the same list serves every recomposition until
        // the channel changes.
        val variants = remember(channel) { channel.variants }
        // Fewer than two variants disable the row. Example: variants a, b, c with active id "b"
        // give "Поток 2". When the active id is not found, the row shows "Авто" with several
        // variants and "Нет" with fewer.
        val enabled = variants.size > 1
        val selected = variantLabel(variants, selectedVariantId(state))
        MenuRow("Источник", stateLabel(selected, enabled), modifier = anchorModifier.then(rootFocus(focusKey, firstFocus, "streams")), enabled = enabled && interactive,
            onClick = remember(openPage, variants, readAnchorY, state, model) {
                {
                    // selectedVariantId is read at click time, so the page marks the variant
                    // active at that moment.
                    openPage(
                        variantsPage(variants, selectedVariantId(state)) { variant -> model.selectVariant(variant) },
                        readAnchorY(),
                        "streams",
                    )
                }
            })
}

@Composable
private fun LazyItemScope.voteItem(
    serverStreamId: Int,
    enabled: Boolean,
    openPage: (MenuPage, Float, String) -> Unit,
    model: MainViewModel,
    focusKey: String,
    firstFocus: FirstFocus,
) {
        val (anchorModifier, readAnchorY) = rememberAnchorTracker()
        // `null` unknown · `true` approves · `false` rejects
        val vote = remember(serverStreamId) { mutableStateOf(model.container.viewingStats.manualVote(serverStreamId)) }
        val votedLabel = when (vote.value) {
            true -> "👍 +1"; false -> "👎 −1"; null -> null
        }
        MenuRow(
            "Качество трансляции", votedLabel,
            modifier = anchorModifier.then(rootFocus(focusKey, firstFocus, "vote")),
            enabled = enabled,
            onClick = remember(openPage, readAnchorY, vote, model, serverStreamId) {
                {
                    val items = listOf(
                        "👍  +1 · показывает хорошо",
                        "👎  −1 · показывает плохо",
                    )
                    // A missing vote maps to -1, which matches no index, so the page opens with
                    // nothing marked.
                    val selection = when (vote.value) { true -> 0; false -> 1; null -> -1 }
                    openPage(
                        MenuPage.Options("Качество трансляции", items, selection) { index ->
                            val approve = index == 0
                            model.container.viewingStats.voteByHand(serverStreamId, approve)
                            // The local state is updated as well, because the stored vote is only
                            // read again when serverStreamId changes.
                            setVoteState(vote, approve)
                        },
                        readAnchorY(),
                        "vote",
                    )
                }
            },
        )
}

@Composable
private fun LazyItemScope.favoriteItem(
    isFavorite: Boolean,
    enabled: Boolean,
    model: MainViewModel,
    currentChannel: Channel,
) {
        // The title follows isFavorite, which RootPage recomputes when the favourites flow emits;
        // the click only calls toggleFavorite.
        MenuRow(if (isFavorite) "Убрать из избранного" else "В избранное", null, enabled = enabled,
            onClick = remember(model, currentChannel) { { model.toggleFavorite(currentChannel) } })
}

@Composable
private fun LazyItemScope.bufferItem(
    enabled: Boolean,
    model: MainViewModel,
    localBuffer: State<LocalBufferState>,
) {
        val buffer = localBufferState(localBuffer)
        // Integer division truncates: 95 500 ms and 3 500 000 bytes show as "95 с" and "3 МБ", at
        // 1 048 576 bytes per МБ.
        val detail = "${buffer.message} · ${buffer.durationMs / 1_000} с · ${buffer.bytes / 1_048_576} МБ"
        MenuRow("Локально: назад 30 секунд", detail, enabled = enabled,
            onClick = remember(model) {
                { model.player.seekLocalBuffer(-30_000L) }
            })
}

@Composable
private fun LazyItemScope.pauseItem(
    enabled: Boolean,
    model: MainViewModel,
) {
        MenuRow("Локально: пауза / продолжить", "Накопление продолжается до лимита окна", enabled = enabled,
            onClick = remember(model) {
                {
                    // The playing flag is read from player state when the row is pressed, not when
                    // it was composed.
                    model.player.seekLocalBuffer(0, model.player.state.value.playing)
                }
            })
}

/** Root menu row that drops the local timeshift window and returns to live. */
@Composable
private fun LazyItemScope.returnToLiveItem(enabled: Boolean, model: MainViewModel) {
    val onClick = remember(model) { { model.player.returnLocalLive() } }
    MenuRow(
        title = "Вернуться к прямому эфиру",
        value = "Очистить локальное окно и начать новое",
        enabled = enabled,
        onClick = onClick
    )
}

/** Root menu row that starts or stops recording of the current channel. */
@Composable
private fun LazyItemScope.recordItem(
    channel: Channel,
    control: RecordControl,
    enabled: Boolean,
    state: State<RecorderState>
) {
    // busyChannelId is whichever channel the recorder is working on, or null; comparing it with
    // this channel gives three cases: recording here, recording elsewhere, or free.
    val busyChannel = state.value.busyChannelId
    val isThis = busyChannel != null && busyChannel == channel.id
    val otherBusy = busyChannel != null && !isThis
    // Stopping is checked first, so while this channel's recording winds down the title reads
    // "Останавливаем запись…" rather than "Остановить запись".
    val title = when {
        state.value is RecorderState.Stopping -> "Останавливаем запись…"
        isThis -> "Остановить запись"
        otherBusy -> "Идёт запись другого канала"
        else -> "Записать эфир"
    }
    // A message from the record control takes priority over anything derived from recorder state.
    // An active recording on another channel shows that channel's name; an active recording here
    // shows its length and size labels joined by " · ". A failure on this channel shows only the
    // reason; a failure elsewhere puts that channel's name before the reason.
    val message = control.message
        ?: when (val current = state.value) {
            is RecorderState.Active -> if (otherBusy) current.recording.channelName
            else "${current.recording.lengthLabel()} · ${current.recording.sizeLabel()}"
            is RecorderState.Stopping -> current.recording.channelName
            is RecorderState.Preparing -> "Подготовка…"
            is RecorderState.Finished -> "Готово · ${current.recording.lengthLabel()}"
            is RecorderState.Failed -> if (current.channelName == channel.name)
                current.reason else "${current.channelName}: ${current.reason}"
            RecorderState.Idle -> null
        }
    // The row is drawn as selected only while this channel is actively recording and no control
    // message is shown.
    val recordingHere = control.message == null && isThis && state.value is RecorderState.Active
    // Disabled while another channel records or while a stop is in progress, so the row sends no
    // start or stop then.
    val rowEnabled = enabled && !otherBusy && state.value !is RecorderState.Stopping
    // Keyed on isThis so the remembered handler switches between stop and start when recording
    // here begins or ends.
    val onClick = remember(isThis, control, channel) {
        {
            if (isThis) {
                control.stop()
            } else control.start(channel)
        }
    }
    MenuRow(
        title = title,
        value = message,
        enabled = rowEnabled,
        selected = recordingHere,
        onClick = onClick
    )
}

/** Root menu row that opens the advanced page from the row's anchor position. */
@Composable
private fun LazyItemScope.advancedItem(
    enabled: Boolean,
    onOpen: (MenuPage, Float, String) -> Unit,
    focusKey: String,
    focus: FirstFocus
) {
    // Same anchor and focus pattern as the other page-opening rows; the Advanced page then opens
    // its own pages from inside the card.
    val (anchorModifier, readAnchor) = rememberAnchorTracker()
    val modifier = anchorModifier.then(rootFocus(focusKey, focus, "advanced"))
    val onClick = remember(onOpen, readAnchor) {
        { onOpen(MenuPage.Advanced, readAnchor(), "advanced") }
    }
    MenuRow(
        title = "Дополнительно",
        value = null,
        modifier = modifier,
        enabled = enabled,
        chevron = true,
        onClick = onClick
    )
}

@Composable
private fun LazyItemScope.closeItem(enabled: Boolean, onClose: () -> Unit) {
    // Centered title and no value; the click closes the whole menu at once instead of popping
    // pages.
    MenuRow(
        title = "Закрыть меню",
        value = null,
        enabled = enabled,
        centered = true,
        onClick = onClose
    )
}

/** Stream info followed by the buffer and decoder rows, each opening an options page. */
@Composable
private fun AdvancedPage(
    model: MainViewModel,
    state: PlayerUiState,
    profile: BufferProfile,
    mode: DecoderMode,
    focus: FirstFocus,
    onOpen: (MenuPage) -> Unit
) {
    // Stream info, a divider, then two option rows; only the buffer row carries the card's first
    // focus.
    Column(verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        StreamInfoRow(state)
        SectionDivider()
        val bufferTitle = profile.title
        val bufferModifier = Modifier.firstFocus(focus)
        // The options page covers every BufferProfile and marks the current one; a pick writes the
        // chosen profile into settings through copy.
        val onBuffer = remember(onOpen, profile, model) {
            {
                val options = BufferProfile.entries
                onOpen(
                    MenuPage.Options(
                        title = "Буфер эфира",
                        items = options.map { it.title },
                        selected = options.indexOf(profile),
                        onPick = { index ->
                            model.updateSettings { it.copy(options[index]) }
                        }
                    )
                )
            }
        }
        MenuRow(
            title = "Буфер эфира",
            value = bufferTitle,
            modifier = bufferModifier,
            onClick = onBuffer
        )
        val decoderTitle = mode.title
        // Same shape for the decoder: every DecoderMode title, the current mode marked, and a pick
        // stores it as decoder.
        val onDecoder = remember(onOpen, mode, model) {
            {
                val options = DecoderMode.entries
                onOpen(
                    MenuPage.Options(
                        title = "Декодер",
                        items = options.map { it.title },
                        selected = options.indexOf(mode),
                        onPick = { index ->
                            model.updateSettings { it.copy(decoder = options[index]) }
                        }
                    )
                )
            }
        }
        MenuRow(
            title = "Декодер",
            value = decoderTitle,
            onClick = onDecoder
        )
    }
}

// Info panel for the current stream. Displays resolution, fps, bitrate, video codec,
// audio codec.
@Composable
private fun StreamInfoRow(state: PlayerUiState) {
    // Resolution appears only when both dimensions are positive; zero or less drops that part.
    val resLabel = if (state.width > 0 && state.height > 0) {
        "${state.width}×${state.height}"
    } else null
    // Example: 29.97 rounds to "30 fps"; a rate of 0 is dropped.
    val fpsLabel = state.frameRate.takeIf { it > 0f }?.let { "${it.roundToInt()} fps" }
    // Integer division by 1000: 4 500 000 shows as "4500 кбит/с".
    val bitrateLabel = state.videoBitrate.takeIf { it > 0 }?.let {
        "${it / 1000} кбит/с"
    }
    // Example: 1920×1080 at 25 fps with no bitrate gives "1920×1080 · 25 fps"; with none of the
    // three known it shows "Нет".
    val metrics = listOfNotNull(resLabel, fpsLabel, bitrateLabel).joinToString(" · ")
        .ifEmpty { "Нет" }
    // Either codec may be null; with both missing the string is empty and the codec line below is
    // skipped.
    val codecs = listOfNotNull(state.videoCodec, state.audioCodec).joinToString(" / ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = GlDims.space4, vertical = GlDims.space2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GlText(
            "Поток",
            style = Gl.type.label,
            color = Gl.colors.textLow,
        )
        Spacer(Modifier.height(GlDims.space1))
        GlText(
            metrics,
            style = Gl.type.mono,
            color = Gl.colors.textMid,
        )
        if (codecs.isNotEmpty()) {
            Spacer(Modifier.height(GlDims.space1))
            GlText(
                codecs,
                style = Gl.type.body,
                color = Gl.colors.textLow,
            )
        }
    }
}

@Composable
private fun QualityPage(
    state: PlayerUiState,
    focus: FirstFocus,
    onPick: (TrackOption?) -> Unit,
) {
    // Options are recomputed from the current tracks on each composition, so the list follows
    // track changes while the page is open.
    val options = qualityOptions(state.videoTracks, state.videoQuality)
    // focusedKey follows whichever option has focus, so a track update that removes that option
    // can be detected below.
    var focusedKey by remember { mutableStateOf("auto") }
    val optionKeys = options.map { it.key }
    // If the focused option disappeared, fall back to "auto" and move focus to the first row.
    LaunchedEffect(optionKeys) {
        // This also runs on first composition; if no option carries the key "auto" at that point,
        // a claim starts alongside PlayerMenu's own.
        if (focusedKey !in optionKeys) {
            focusedKey = "auto"
            focus.claim()
        }
    }
    Column(
        modifier = Modifier
            .heightIn(max = 340.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GlDims.space1),
        horizontalAlignment = Alignment.Start,
    ) {
        // The current quality summary is repeated above the choices, in up to three lines.
        GlText(
            text = qualityLabel(state.videoTracks, state.videoQuality, state.height),
            style = Gl.type.label,
            modifier = Modifier.padding(horizontal = GlDims.space4),
            maxLines = 3,
        )
        state.qualityNotice?.let {
            GlText(text = it, style = Gl.type.label, maxLines = 2)
        }
        if (state.videoTracks.isEmpty()) {
            GlText(text = "Видео недоступно", style = Gl.type.label)
        }
        // key(option.key) keeps each row's state and focus bound to its option when the list
        // changes size or order.
        options.forEach { option ->
            key(option.key) {
                MenuRow(
                    title = option.label,
                    value = null,
                    selected = option.selected,
                    enabled = true,
                    modifier = (if (option.track == null) Modifier.firstFocus(focus) else Modifier)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) focusedKey = option.key
                        },
                    onClick = { onPick(option.track) },
                )
            }
        }
    }
}

// ─────────────────────────── Options + side panel ───────────────────────────

@Composable
private fun OptionsPage(options: MenuPage.Options, focus: FirstFocus, onPick: (Int) -> Unit) {
    // Cap the height and scroll so a long option list stays inside the card.
    Column(
        modifier = Modifier
            .heightIn(max = 340.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(GlDims.space1),
        horizontalAlignment = Alignment.Start,
    ) {
        // values line up with items by index, and getOrNull lets values be shorter, leaving those
        // rows without a value; a selected of -1 marks no row.
        options.items.forEachIndexed { i, label ->
            MenuRow(
                title = label,
                value = options.values.getOrNull(i),
                modifier = if (i == 0) Modifier.firstFocus(focus) else Modifier,
                selected = i == options.selected,
                chevron = false,
                titleMono = options.mono,
                onClick = { onPick(i) },
            )
        }
    }
}

/**
 * Renders a titled submenu card placed vertically at [anchorPx], clamped so
 * the card stays within [containerHeightPx].
 */
@Composable
private fun SubmenuCard(
    title: String,
    anchorPx: Float,
    containerHeightPx: Float,
    content: @Composable () -> Unit,
) {
    // Measured card height — drives the clamp so the card's bottom edge
    // stays inside the container.
    var cardHeightPx by remember { mutableFloatStateOf(0f) }
    // Example: container 900 px, card 300 px, anchor 700 px give maxOffset 600, so the card sits
    // at 600. A card taller than the container gets maxOffset 0 and sits at the top. Before the
    // first measure cardHeightPx is 0, so only the container bound applies for that frame.
    val maxOffset = (containerHeightPx - cardHeightPx).coerceAtLeast(0f)
    val clampedOffset = anchorPx.coerceIn(0f, maxOffset)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Vertical shift only; the card stays at the container's left edge.
            .offset { IntOffset(0, clampedOffset.roundToInt()) }
            .onSizeChanged { cardHeightPx = it.height.toFloat() }
            .clip(Gl.shapes.plate)
            .background(Gl.colors.canvasElevated)
            .border(GlDims.idleRing, Gl.colors.stroke, Gl.shapes.plate)
            .padding(vertical = GlDims.space3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GlDims.space4),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlIcon(GlIcons.chevronLeft, size = 14.dp, tint = Gl.colors.textLow)
            Spacer(Modifier.width(GlDims.space2))
            GlText(
                title,
                modifier = Modifier.weight(1f),
                style = Gl.type.title,
                color = Gl.colors.textHigh,
            )
        }
        Spacer(Modifier.height(GlDims.space2))
        content()
    }
}

/**
 * Отслеживание позиции элемента в координатах родителя. Возвращает модификатор для элемента и лямбду,
 * отдающую его текущую координату y (0, пока положение ещё неизвестно).
 */
@Composable
private fun rememberAnchorTracker(): Pair<Modifier, () -> Float> {
    // The coordinates sit in remembered state and are replaced on every global placement of the
    // row.
    val anchorState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val modifier = Modifier.onGloballyPositioned { anchorState.value = it }
    // The lambda reads the coordinates when called, so a click gets the row's latest y and 0
    // before the row was ever placed.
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
        items = variants.mapIndexed { index, _ -> "Поток ${index + 1}" },
        selected = variants.indexOfFirst { it.id == activeId },
        // Бейджи качества по рангу качества каждого варианта.
        values = variants.map { qualityTag(it.qualityRank).orEmpty() },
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
    // Example: allowOff with tracks A and B, B selected, gives ["Выключить", "A", "B"] and
    // selected 2; picking 0 calls apply(null) and picking 2 applies B.
    val options = buildList {
        if (allowOff) add(offLabel)
        tracks.forEach { add(it.label) }
    }
    val selectedIndex = tracks.indexOfFirst { it.selected }
    val selected = when {
        // With no selected track index 0 is marked, which is the off entry with allowOff and the
        // first track without it.
        selectedIndex < 0 -> 0
        allowOff -> selectedIndex + 1
        else -> selectedIndex
    }
    return MenuPage.Options(
        title = title,
        items = options,
        selected = selected,
        mono = mono,
    ) { idx ->
        apply(if (allowOff && idx == 0) null else tracks.getOrNull(if (allowOff) idx - 1 else idx))
    }
}

/** Заголовок секции меню (приглушённый). */
@Composable
internal fun SectionHeader(text: String) {
    GlText(text, modifier = Modifier.padding(bottom = GlDims.space1), style = Gl.type.label, color = Gl.colors.textLow)
}

/** Тонкий разделитель между секциями меню. */
@Composable
internal fun SectionDivider() {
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
    // FocusCard receives the selected flag as current and hands its focus state to the content.
    FocusCard(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled, current = selected) { focused ->
        val textColor = when {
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
            // Example: value "Авто" with a chevron gives "Авто ›"; no value with a chevron gives
            // just "›"; centered rows never show this text.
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

/**
 * Stacks the root list and the card in one Box whose measured height goes out through onHeight for
 * clamping the card. RootPage stays composed, so its list state and scroll position survive while
 * a card is open. The back chevron and the card share the stack.size > 1 condition, so they appear
 * and disappear together.
 */
@Composable
private fun MenuBody(
    modifier: Modifier,
    onHeight: (Float) -> Unit,
    vm: MainViewModel,
    playerState: PlayerUiState,
    channel: Channel?,
    settings: SettingsState,
    stack: List<MenuPage>,
    current: MenuPage,
    rootFirstRow: FirstFocus,
    cardFirstRow: FirstFocus,
    cardAnchorPx: Float,
    bodyHeightPx: Float,
    onOpenFromRoot: (MenuPage, Float, String) -> Unit,
    onOpenFromCard: (MenuPage) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    Box(modifier.onSizeChanged { onHeight(it.height.toFloat()) }) {
        // Root page — stays composed; active only while it is the sole page on the stack.
        RootPage(
            vm, playerState, channel, settings.aspect, stack.size == 1,
            rootFirstRow, onOpenFromRoot, onClose,
        )

        // Back indicator floats in the top-left corner — bouncing chevron only, no label.
        AnimatedVisibility(
            visible = stack.size > 1,
            enter = fadeIn(tween(160, easing = GlMotion.emphasized)),
            exit = fadeOut(tween(220, easing = GlMotion.exit)),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            val t = rememberInfiniteTransition(label = "back")
            // The chevron moves horizontally between 0 and -3 px, 600 ms each way, for as long as
            // the indicator is visible.
            val bob by t.animateFloat(
                0f, -3f,
                infiniteRepeatable(tween(600), RepeatMode.Reverse),
                label = "backBob",
            )
            Box(
                Modifier
                    .size(30.dp)
                    .background(Gl.colors.borderMid)
                    .border(1.dp, Gl.colors.border),
                contentAlignment = Alignment.Center,
            ) {
                GlIcon(
                    GlIcons.chevronLeft, size = 14.dp, tint = Gl.colors.textHigh,
                    modifier = Modifier.graphicsLayer { translationX = bob },
                )
            }
        }

        // Opened submenu card — grows in/out from its top edge.
        AnimatedVisibility(
            visible = stack.size > 1,
            enter = fadeIn(tween(160, easing = GlMotion.emphasized)) +
                expandVertically(tween(160, easing = GlMotion.emphasized), Alignment.Top),
            exit = fadeOut(tween(220, easing = GlMotion.exit)) +
                shrinkVertically(tween(220, easing = GlMotion.exit), Alignment.Top),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            // During the 220 ms crossfade the outgoing and incoming pages are both composed.
            AnimatedContent(
                targetState = current,
                transitionSpec = {
                    // Crossfade in place, without drift.
                    fadeIn(tween(220, easing = GlMotion.emphasized)) togetherWith
                        fadeOut(tween(220, easing = GlMotion.exit))
                },
                contentAlignment = Alignment.TopStart,
                label = "page",
            ) { page ->
                // The card is placed at the root row's anchor and clamped to the body height.
                // Rows inside the card open deeper pages through `onOpenFromCard`, not the root
                // handler.
                menuBodyCard(
                    page, cardAnchorPx, bodyHeightPx, cardFirstRow, onClose,
                    playerState, vm, settings, onOpenFromCard, this,
                )
            }
        }
    }
}

/**
 * Picks the card title for each page and wraps the page body in SubmenuCard at the anchor; Root
 * gets an empty title.
 */
@Composable
private fun menuBodyCard(
    page: MenuPage,
    anchorPx: Float,
    containerHeightPx: Float,
    focus: FirstFocus,
    onClose: () -> Unit,
    state: PlayerUiState,
    model: MainViewModel,
    settings: SettingsState,
    onNavigate: (MenuPage) -> Unit,
    scope: AnimatedVisibilityScope
) {
    val title = when (page) {
        MenuPage.Root -> ""
        is MenuPage.Options -> page.title
        MenuPage.Quality -> "Качество"
        MenuPage.Advanced -> "Дополнительно"
    }
    with(scope) {
        SubmenuCard(title, anchorPx, containerHeightPx) {
            menuBodyContent(page, focus, onClose, state, model, settings, onNavigate)
        }
    }
}

@Composable
private fun menuBodyContent(
    page: MenuPage,
    focus: FirstFocus,
    onClose: () -> Unit,
    state: PlayerUiState,
    model: MainViewModel,
    settings: SettingsState,
    onNavigate: (MenuPage) -> Unit
) {
    when (page) {
        // Root has no card body; after the last pop AnimatedContent targets Root while the outer
        // visibility shrinks the card away, so the leaving card is empty.
        MenuPage.Root -> Unit
        is MenuPage.Options -> OptionsPage(page, focus) { idx -> page.onPick(idx); onClose() }
        // Track type 2 selects the video track
        MenuPage.Quality -> QualityPage(state, focus) { model.player.selectTrack(2, it) }
        MenuPage.Advanced -> AdvancedPage(model, state, settings.bufferLive, settings.decoder, focus, onNavigate)
    }
}
