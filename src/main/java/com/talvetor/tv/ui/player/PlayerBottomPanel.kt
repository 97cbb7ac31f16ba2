/*
 * Builds the player's bottom overlay for D-pad use. It has a row of action buttons, failure and
 * recorder notices, a status line for the archive, local buffer or recording, a programme timeline
 * and an optional channel ribbon. PlayerBottomPanel decides which buttons appear from
 * PlayerUiState, settings, local-buffer and recorder state and the ExoPlayer's seekability, and
 * recomposes each second through rememberNow. Programme rows are loaded on the IO dispatcher for
 * the playing channel or, after focus rests 400 ms, for the channel focused in the ribbon. The ±30
 * s buttons call seek, which picks the local buffer, a live shift bounded by the provider window,
 * or a direct ExoPlayer seek.
 */
package com.talvetor.tv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.record.RecorderState
import com.talvetor.tv.data.record.busyChannelId
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlaybackFailureAction
import com.talvetor.tv.player.PlayerUiState
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.Screen
import com.talvetor.tv.ui.components.GlIcon
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.ProgressLine
import com.talvetor.tv.ui.components.dpadClickable
import com.talvetor.tv.ui.components.onBackKey
import com.talvetor.tv.ui.components.rememberNow
import com.talvetor.tv.ui.home.ChannelLogo
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.record.rememberRecordControl
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

/** Нижняя панель плеера: закрыть/пауза/перемотка, программа, запись, лента каналов. */
@Composable
fun PlayerBottomPanel(
    vm: MainViewModel,
    state: PlayerUiState,
    channels: List<Channel>,
    epgNow: Map<String, Programme>,
    logoFor: (Channel) -> String?,
    onClose: () -> Unit,
) {
    val playing = state.target
    val channel = playing?.channel
    val context = LocalContext.current
    // Checked once and remembered, so the package manager is not queried again on each per-second
    // recomposition.
    val atvSearch = remember { AtvSearchLauncher.available(context.packageManager) }
    val settings by vm.settings.collectAsStateWithLifecycle()
    val localBuffer by vm.player.localBuffer.state.collectAsStateWithLifecycle()
    val recording by vm.container.recordings.state.collectAsStateWithLifecycle()
    val epgGeneration by vm.container.epg.generation.collectAsStateWithLifecycle()
    // Reading nowState here recomposes the whole panel every 1000 ms, and timelineSnapshot is
    // taken again with that time on each pass.
    val nowState = rememberNow(1000L)
    val timelineNow by nowState
    val timeline = vm.player.timelineSnapshot(timelineNow)
    val closeFocus = remember { FocusRequester() }
    var panelFocused by remember { mutableStateOf(false) }
    val record = rememberRecordControl(vm)
    // Before initialisation there is no player, so playbackActive and mediaSeekable both come out
    // false and the buttons that depend on them are hidden.
    val exoPlayer = if (vm.player.isInitialised) vm.player.player else null
    // Only channels from the "builtin" playlist can be blocked, and only while tvGrant.current()
    // returns null; every other channel, or no channel, counts as allowed.
    val tvAllowed = !(channel?.playlistId == "builtin" && vm.container.tvGrant.current() == null)
    // The local buffer is offered only for a live target that is not a "rec:" channel, with the
    // setting on and at least 4 s buffered, so 3 999 ms of buffer still gives false.
    val localBufferPlayable = tvAllowed &&
        settings.localBufferEnabled &&
        localBuffer.durationMs >= 4_000L &&
        playing is PlayTarget.Live &&
        !playing.channel.id.startsWith("rec:")
    val mediaSeekable = exoPlayer?.isCurrentMediaItemSeekable == true
    val recordingChannel = channel?.id?.startsWith("rec:") == true
    val playbackActive = exoPlayer?.playWhenReady == true
    val pauseAvailable = BottomPanelPolicy.canPause(state, localBufferPlayable, mediaSeekable)
    // Decides whether the −30 s button is shown: local playback, a playable local buffer, seekable
    // media that is not plain live (a recording channel or a non-live target), or live/timeshift
    // on a channel that declares catchup.
    val holdBack = state.localPlayback ||
        localBufferPlayable ||
        (!(playing is PlayTarget.Live && !recordingChannel) && mediaSeekable) ||
        ((playing is PlayTarget.Live || playing is PlayTarget.Timeshift) && channel?.catchup?.available == true)
    val ratedStream = BottomPanelPolicy.voteStream(state, vm.container.statsOnThisDevice())
    // Keyed on ratedStream, so switching streams reloads the stored manual vote; with no rated
    // stream the vote is null and neither thumb is marked.
    var vote by remember(ratedStream) {
        mutableStateOf(ratedStream?.let { vm.container.viewingStats.manualVote(it) })
    }
    val isRecordingThis = channel != null && recording.busyChannelId == channel.id
    // Starting a recording needs the recorder to be idle (busyChannelId null), so while any
    // channel records, only that channel's stop button can appear.
    val recordingEnabled = channel != null &&
        playing is PlayTarget.Live &&
        !state.localPlayback &&
        BottomPanelPolicy.canRecord(channel, tvAllowed) &&
        recording.busyChannelId == null
    val ribbonVisible = ChannelRibbonPolicy.showRibbon(
        state.target,
        settings.channelUpDown
    ) && channels.isNotEmpty()
    var focusedInRibbon by remember { mutableStateOf<Channel?>(null) }
    var ribbonFocused by remember { mutableStateOf(false) }
    // Программа ленты обновляется только после паузы фокуса.
    var ribbonProgrammeChannel by remember(channel?.id) { mutableStateOf(channel) }
    // Each change of focus restarts this effect and cancels the pending delay. The programme
    // target therefore switches only after focus rests 400 ms on one ribbon channel. Leaving the
    // ribbon cancels the switch but keeps the last chosen channel.
    LaunchedEffect(focusedInRibbon, ribbonFocused) {
        val candidate = focusedInRibbon ?: return@LaunchedEffect
        if (!ribbonFocused) return@LaunchedEffect
        delay(400)
        ribbonProgrammeChannel = candidate
    }
    val programmeTarget = if (ribbonVisible) ribbonProgrammeChannel ?: channel else channel
    var programmeRows by remember { mutableStateOf<Pair<Channel, List<Programme>>?>(null) }
    // Changes once per minute, so the load effect reruns each minute instead of on every
    // one-second tick.
    val minuteAnchor = timelineNow / 60_000L
    val liveShiftMs = vm.pendingLiveShift
    // Any key change cancels a load still in flight before the new one starts, so a slow load for
    // a previous target cannot overwrite newer rows.
    LaunchedEffect(
        programmeTarget,
        epgGeneration,
        settings.epgShiftMinutes,
        minuteAnchor,
    ) {
        val target = programmeTarget ?: return@LaunchedEffect
        // A channel without catchup gives 0 days; abs turns a negative declared value into a
        // positive span.
        val days = abs((target.catchup?.days ?: 0).toLong())
        val list = withContext(Dispatchers.IO) {
            ProgrammeListLoader(vm, target, days, nowState).load()
        }
        // Rows are stored together with the channel they were loaded for, so the code below can
        // tell when they belong to an older target.
        programmeRows = target to list
    }
    // While a new target is still loading, the previously loaded channel and its rows stay on
    // screen; the new channel is shown only when its list arrives or nothing has loaded yet.
    val shownChannel = programmeRows?.first?.takeIf { programmeTarget != null } ?: programmeTarget
    val shownProgrammes = programmeRows?.takeIf { it.first.id == shownChannel?.id }?.second.orEmpty()
    val bottomTimelineRows = shownChannel?.let { panelProgrammes(it, shownProgrammes, timelineNow) }.orEmpty()
    // Only the playing channel's rows feed the search query, so a programme of a ribbon-focused
    // channel is never searched as if it were on air.
    val searchRows = if (shownChannel?.id == channel?.id) shownProgrammes else emptyList()
    val atvSearchQuery = ChannelRibbonPolicy.programmeSearchQuery(
        playing,
        channel?.let { epgNow[it.id]?.title },
        searchRows,
        timelineNow,
        timeline.broadcastInstant?.value,
    )
    val epgListState = rememberLazyListState()
    // Reset when the shown channel, EPG generation or shift changes, so the list jumps to the
    // current programme once per change, and the minute reloads do not yank the user's scroll
    // back.
    var programmeListPositioned by remember(shownChannel?.id, epgGeneration, settings.epgShiftMinutes) {
        mutableStateOf(false)
    }
    LaunchedEffect(bottomTimelineRows) {
        if (!programmeListPositioned && bottomTimelineRows.isNotEmpty()) {
            // indexOfFirst returns −1 when no row is CURRENT; coercing to 0 scrolls to the first
            // programme instead.
            val nowIndex = bottomTimelineRows.indexOfFirst { it.kind == ProgrammeKind.CURRENT }
            epgListState.scrollToItem(nowIndex.coerceAtLeast(0))
            programmeListPositioned = true
        }
    }
    // Несколько попыток поставить фокус на «Закрыть», пока панель его не получила.
    LaunchedEffect(Unit) {
        // Up to six tries 50 ms apart (about 300 ms) stop as soon as anything in the panel holds
        // focus; runCatching absorbs the exception thrown while the requester is not yet attached.
        repeat(6) {
            if (panelFocused) return@LaunchedEffect
            runCatching { closeFocus.requestFocus() }
            delay(50)
        }
    }
    // Выключен; BACK обрабатывает onBackKey панели.
    BackHandler(false, onClose)
    // The gradient runs from transparent at the top to opaque canvas, so the video shows through
    // above the buttons. onFocusChanged reports hasFocus for any descendant, and that is what
    // stops the initial focus loop.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Gl.colors.canvas.copy(alpha = 0.96f),
                        Gl.colors.canvas,
                    )
                )
            )
            .padding(
                start = GlDims.overscanH,
                top = 40.dp,
                end = GlDims.overscanH,
                bottom = GlDims.overscanV
            )
            .onBackKey(onClose)
            .onFocusChanged { panelFocused = it.hasFocus }
            // Фокус не выходит за пределы панели.
            .focusProperties { exit = { FocusRequester.Cancel } }
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            if (channel != null) {
                ChannelLogo(
                    channel = channel,
                    loader = vm.container.logoLoader,
                    width = 64.dp,
                    height = 40.dp,
                )
            }
            GlText(
                channel?.name ?: "Плеер",
                modifier = Modifier.weight(1f),
                style = Gl.type.title
            )
            // Carries closeFocus, so this is the button that receives focus when the panel opens.
            PanelButton(
                "Закрыть", GlIcons.chevronDown,
                modifier = Modifier.focusRequester(closeFocus),
                onClick = onClose
            )
            if (pauseAvailable) {
                PanelButton(
                    if (playbackActive) "Пауза" else "Продолжить",
                    if (playbackActive) GlIcons.pause else GlIcons.play,
                ) {
                    // With local playback or a playable local buffer, pausing and resuming go
                    // through seekLocalBuffer with a zero delta and the current playing flag
                    // rather than pause/resume.
                    if (state.localPlayback || localBufferPlayable) {
                        vm.player.seekLocalBuffer(0L, playbackActive)
                    } else if (playbackActive) {
                        vm.player.pause()
                    } else {
                        vm.player.resume()
                    }
                }
            }
            if (holdBack) {
                PanelButton("Назад 30 секунд", GlIcons.chevronLeft, caption = "−30 с") {
                    seek(state, localBufferPlayable, vm, recordingChannel, mediaSeekable, exoPlayer, -30_000)
                }
                // On plain live, forward is offered only once playback is already shifted behind
                // live (pendingLiveShift > 0); with no shift there is nothing ahead to skip to.
                val canSeekForward = state.localPlayback ||
                    recordingChannel ||
                    playing !is PlayTarget.Live ||
                    (liveShiftMs ?: 0L) > 0L
                if (canSeekForward) {
                    PanelButton("Вперёд 30 секунд", GlIcons.chevronRight, caption = "+30 с") {
                        seek(state, localBufferPlayable, vm, recordingChannel, mediaSeekable, exoPlayer, 30_000)
                    }
                }
            }
            // Local playback returns to the local live edge, timeshift returns to live, and
            // archive reopens the channel fullscreen; the panel closes in every case.
            if (state.localPlayback || playing is PlayTarget.Timeshift || playing is PlayTarget.Archive) {
                PanelButton("К эфиру", GlIcons.now) {
                    if (state.localPlayback) {
                        vm.player.returnLocalLive()
                    } else if (playing is PlayTarget.Timeshift) {
                        vm.returnToLive()
                    } else if (channel != null) vm.openFullscreen(channel)
                    onClose()
                }
            }
            // While this channel records, the button stays until the recorder enters Stopping, so
            // a second stop cannot be pressed during shutdown.
            if (recordingEnabled || (isRecordingThis && recording !is RecorderState.Stopping)) {
                PanelButton(
                    if (isRecordingThis) "Остановить запись" else "Записать эфир",
                    GlIcons.record,
                    marked = isRecordingThis,
                ) {
                    if (isRecordingThis) record.stop() else channel?.let { record.start(it) }
                }
            }
            if (atvSearch && atvSearchQuery != null) {
                PanelButton("Найти передачу в ATV Поиске", GlIcons.search) {
                    // The panel closes only when the launcher reports that the search opened;
                    // otherwise it stays up.
                    if (AtvSearchLauncher.open(context, atvSearchQuery)) onClose()
                }
            }
            // The vote state is updated only when votePlayingStream returns true, so a rejected
            // vote leaves the previous mark in place.
            if (ratedStream != null) Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                GlText(
                    "Качество эфира",
                    style = Gl.type.label,
                    color = Gl.colors.textLow
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PanelButton(
                        "Хорошее качество эфира, плюс один",
                        GlIcons.thumbUp,
                        marked = vote == true,
                    ) { if (vm.votePlayingStream(true)) vote = true }
                    PanelButton(
                        "Плохое качество эфира, минус один",
                        GlIcons.thumbDown,
                        marked = vote == false,
                    ) { if (vm.votePlayingStream(false)) vote = false }
                }
            }
        }
        (state.requestFailure ?: state.failure?.takeIf { state.error != null && it.owner == state.target })?.let { failure ->
            GlText(
                failure.message,
                style = Gl.type.body,
                color = Gl.colors.error,
                maxLines = 3,
            )
            // The failure shown is the request failure, or else the stored failure, but only while
            // an error is set and the failure belongs to the current target. It gets one button
            // per declared action, in the declared order.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                failure.actions.forEach { action ->
                    when (action) {
                        PlaybackFailureAction.RETRY -> PanelButton("Повторить", GlIcons.play, caption = "Повторить") {
                            // Retry and live act on the failure's owner; if the owner or its
                            // channel is null nothing is reopened, but the panel still closes.
                            failure.owner?.let(vm::retryPlaybackFailure)
                            onClose()
                        }
                        PlaybackFailureAction.LIVE -> PanelButton("Прямой эфир", GlIcons.now, caption = "Прямой эфир") {
                            failure.owner?.channel?.let(vm::openFullscreen)
                            onClose()
                        }
                        PlaybackFailureAction.SETTINGS -> PanelButton("Настройки доступа и источника", GlIcons.settings, caption = "Настройки") {
                            // The panel closes first, then fullscreen is left and the settings
                            // screen opened.
                            onClose()
                            vm.exitFullscreen()
                            vm.goTo(Screen.Settings)
                        }
                        PlaybackFailureAction.BACK -> PanelButton("Назад", GlIcons.chevronLeft, caption = "Назад", onClick = onClose)
                    }
                }
            }
        }
        (record.message ?: (recording as? RecorderState.Failed)?.reason)?.let { notice ->
            GlText(
                notice,
                style = Gl.type.label,
                color = Gl.colors.error,
                maxLines = 2,
            )
        }
        timeline.providerWindow?.let { window ->
            val days = (window.end.value - window.start.value) / 86_400_000
            GlText(
                "Архив провайдера (заявлено): $days дн.",
                style = Gl.type.label,
                color = Gl.colors.textLow
            )
        }
        if (state.localPlayback) {
            // Position and window are shown in whole seconds; an unknown window shows 0.
            GlText(
                "Локальный буфер: ${timeline.position.value / 1_000} с / ${(timeline.localWindow?.value ?: 0L) / 1_000} с",
                style = Gl.type.label,
            )
        }
        // Recording channels show elapsed time, duration and a progress line instead of the
        // programme list.
        if (recordingChannel) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                GlText(
                    "Запись · ${formatOffset(timeline.position.value)}",
                    style = Gl.type.label
                )
                GlText(
                    timeline.duration?.let { formatOffset(it.value) } ?: "Длительность неизвестна",
                    style = Gl.type.label
                )
            }
            ProgressLine(timeline.progress)
        } else {
            val bottom = shownChannel
            // Channels with catchup get a scrollable timeline of programmes; others show only the
            // first row's title.
            if (bottom?.catchup?.available == true) {
                if (bottomTimelineRows.isEmpty()) {
                    GlText("Телепрограмма недоступна", color = Gl.colors.textLow)
                } else {
                    LazyRow(
                        state = epgListState,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One PanelRowItem holds all rows. Items are keyed by programme start, so
                        // after a reload the scroll position stays with the same programme.
                        val rowItem = PanelRowItem(bottomTimelineRows, bottom, vm, onClose)
                        items(bottomTimelineRows.size, key = { bottomTimelineRows[it].programme.start }) { index ->
                            with(rowItem) { Content(index) }
                        }
                    }
                }
            } else {
                GlText(
                    bottomTimelineRows.firstOrNull()?.programme?.title ?: "Телепрограмма недоступна",
                    style = Gl.type.title,
                )
            }
        }
        if (ribbonVisible) {
            // OK on the channel already playing just closes; any other channel is opened
            // fullscreen and then the panel closes.
            ChannelRibbon(
                vm = vm,
                channels = channels,
                epgNow = epgNow,
                logoFor = logoFor,
                playingId = ChannelRibbonPolicy.playingId(state.target),
                previewEnabled = settings.ribbonPreview,
                onFocusChannel = { focusedInRibbon = it },
                onRibbonFocus = { ribbonFocused = it },
                onPick = { selected ->
                    when (ChannelRibbonPolicy.okAction(selected.id, ChannelRibbonPolicy.playingId(state.target))) {
                        ChannelRibbonPolicy.Ok.CLOSE -> onClose()
                        ChannelRibbonPolicy.Ok.SWITCH -> {
                            vm.openFullscreen(selected)
                            onClose()
                        }
                    }
                })
        }
    }
}

@Composable
private fun PanelButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    caption: String? = null,
    marked: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Focus outranks the marked state, so a focused vote or record button shows the accent border,
    // not the marked one.
    val borderColor = when {
        focused -> Gl.colors.accent
        marked -> Gl.colors.textHigh
        else -> Gl.colors.stroke
    }
    Row(
        modifier = modifier
            .height(44.dp)
            .background(Gl.colors.canvasElevated, Gl.shapes.chip)
            .border(2.dp, borderColor, Gl.shapes.chip)
            .semantics(mergeDescendants = false) { contentDescription = label }
            .dpadClickable(onClick = onClick, onFocusChanged = { focused = it })
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlIcon(icon, size = 20.dp)
        caption?.let { GlText(it, style = Gl.type.label) }
    }
}

/**
 * Moves playback by deltaMs (negative is back). It picks the local buffer, a live shift or a
 * direct player seek according to the same state the panel used to show the buttons.
 */
private fun seek(
    state: PlayerUiState,
    localBufferActive: Boolean,
    vm: MainViewModel,
    recordingChannel: Boolean,
    mediaSeekable: Boolean,
    player: ExoPlayer?,
    deltaMs: Long,
) {
    if (state.localPlayback || localBufferActive) {
        // The local buffer takes the relative delta directly, with no clamping here.
        vm.player.seekLocalBuffer(deltaMs)
        return
    }
    val playing = state.target
    // && binds tighter than ||, so this reads (live and not a recording channel) or timeshift.
    if (playing is PlayTarget.Live && !recordingChannel || playing is PlayTarget.Timeshift) {
        // Свежий снимок на момент нажатия.
        val timeline = vm.player.timelineSnapshot(System.currentTimeMillis())
        // A timeshift with neither a pending shift nor a broadcast instant has no live reference,
        // so it falls back to a plain player seek.
        if (playing is PlayTarget.Timeshift && vm.pendingLiveShift == null && timeline.broadcastInstant == null) {
            if (mediaSeekable && player != null) {
                val duration = player.duration
                // A non-positive duration (ExoPlayer reports unknown as a negative value) leaves
                // the upper bound open; the lower bound keeps the position at 0 or above.
                player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE))
            }
            return
        }
        // The current shift is the pending one, else how far the broadcast instant lags the wall
        // clock, not below 0, else 0.
        val current = vm.pendingLiveShift
            ?: timeline.broadcastInstant?.let { (System.currentTimeMillis() - it.value).coerceAtLeast(0L) }
            ?: 0L
        // Пределы сдвига — из окна провайдера; без окна шаг игнорируется.
        val window = vm.player.timelineSnapshot(System.currentTimeMillis()).providerWindow
        val period = (window?.let { it.end.value - it.start.value } ?: 0L)
        // With no provider window, or an empty one, the step is ignored.
        if (period <= 0L) return
        // The shift is the distance behind live, so back (−30 000) grows it: 60 000 becomes 90
        // 000. Forward shrinks it, never below 0 (live) or above the window length.
        vm.shiftLive((current - deltaMs).coerceIn(0L, period))
    } else {
        // Archive targets and recording channels seek the player directly, and only when the media
        // is seekable.
        if (mediaSeekable && player != null) {
            val duration = player.duration
            player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, duration.takeIf { it > 0L } ?: Long.MAX_VALUE))
        }
    }
}

/** Playback offset as H:MM:SS, or M:SS under an hour. */
private fun formatOffset(ms: Long): String {
    // Example: 3 725 000 ms gives total 3725, then h 1, m 2, sec 5, so the result is "1:02:05"; 65
    // 000 ms gives "1:05"; a negative offset shows "0:00".
    val total = (ms / 1_000L).coerceAtLeast(0L)
    val h = total / 3_600
    val m = total % 3_600 / 60
    val sec = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
