package com.talvetor.tv.ui.player

import android.view.TextureView
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.RibbonPreviewPlayer
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.home.ChannelFocusViewport
import com.talvetor.tv.ui.home.ChannelRepeatNavigation
import com.talvetor.tv.ui.home.moveChannelFocus
import com.talvetor.tv.ui.components.ChannelCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Length of the quiet period after a focus change before the preview becomes visible: each change
 * restarts the wait, so moving on within 700 ms means the earlier card never shows its preview.
 */
private const val PREVIEW_DELAY_MS = 700L
/**
 * Used both as the spacing between cards and in the card-width sum, so the two always agree.
 */
private val RibbonGap = 8.dp

/**
 * Shows channels as a horizontal row of focusable cards and plays a preview of the focused card
 * once it has held focus for the delay. Preview playback is switched off while the lifecycle is
 * paused, while a PIN prompt is open, or while the row lacks focus. D-pad movement goes through a
 * repeat-aware navigator, and focus entering the row lands on the last focused card or else the
 * playing one.
 */
@Composable
fun ChannelRibbon(
    vm: MainViewModel,
    channels: List<Channel>,
    epgNow: Map<String, Programme>,
    logoFor: (Channel) -> String?,
    playingId: String?,
    previewEnabled: Boolean,
    onFocusChannel: (Channel) -> Unit,
    onRibbonFocus: (Boolean) -> Unit,
    onPick: (Channel) -> Unit
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Requesters keyed by channel id and added as cards compose; entries are never removed here,
    // so ids that leave the list keep theirs.
    val itemRequesters = remember { mutableMapOf<String, FocusRequester>() }
    var focusedId by remember { mutableStateOf<String?>(null) }
    var ribbonFocused by remember { mutableStateOf(false) }
    // Bumped on every ON_PAUSE; as a key of the preview remember it makes the next composition
    // build a fresh player.
    var pauseGeneration by remember { mutableIntStateOf(0) }
    var lifecyclePaused by remember { mutableStateOf(false) }
    // Gives the focus viewport a State that always reads the latest channel list.
    val visibleChannels = rememberUpdatedState(channels)
    // A new player is built after every pause, since the old one has been released.
    val preview = remember(pauseGeneration, previewEnabled) {
        if (previewEnabled) {
            RibbonPreviewPlayer(
                context = context,
                http = vm.container.httpClient,
                defaultAgent = { vm.settings.value.userAgent.ifBlank { vm.container.userAgent } }
            )
        } else null
    }
    // The observer below is added once per lifecycle, so it reads this to release whichever player
    // is current rather than the one that existed when it was added.
    val activePreview by rememberUpdatedState(preview)
    // Runs when the player is replaced (new pause generation or previewEnabled toggled) or the
    // ribbon leaves composition.
    DisposableEffect(preview) {
        onDispose { preview?.release() }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Releasing stops playback during the pause; the flag blocks previewChannel until
                // ON_RESUME, and the bump forces a new player.
                Lifecycle.Event.ON_PAUSE -> {
                    activePreview?.release()
                    lifecyclePaused = true
                    pauseGeneration++
                }
                Lifecycle.Event.ON_RESUME -> lifecyclePaused = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val parentalChanges by vm.parentalChanges.collectAsStateWithLifecycle()
    val pinPrompt by vm.pinPrompt.collectAsStateWithLifecycle()
    val playerSettings by vm.settings.collectAsStateWithLifecycle()
    val builtinLicensed by vm.container.playlists.builtinLicensed.collectAsStateWithLifecycle()
    // Null when nothing is focused yet or the focused id is no longer in the list.
    val focusedChannel = remember(channels, focusedId) { channels.firstOrNull { it.id == focusedId } }
    // Re-evaluated whenever parental rules, settings or licensing change.
    val previewChannel = remember(
        focusedChannel,
        playingId,
        ribbonFocused,
        lifecyclePaused,
        preview,
        parentalChanges,
        pinPrompt,
        playerSettings,
        builtinLicensed
    ) {
        // A null player fails the unavailable == false test, so no preview without one. The policy
        // then gets the playing id, and its check passes only when previewAdmitted accepts both
        // the focused channel and the one it is asked about.
        focusedChannel.takeIf {
            ribbonFocused && !lifecyclePaused &&
                preview?.unavailable == false && pinPrompt == null
        }?.let { candidate ->
            ChannelRibbonPolicy.previewCandidate(candidate, playingId, true) {
                vm.player.previewAdmitted(candidate) && vm.player.previewAdmitted(it)
            }
        }
    }
    // Recreated as false whenever focus, candidate or player changes, so a new stream starts at
    // alpha 0.
    val previewVisible = remember(focusedId, previewChannel, preview) { mutableStateOf(false) }
    // Stopping first ends the previous stream. If focus moves from A to B after 300 ms, A's
    // coroutine is cancelled inside the delay and A's preview never turns visible.
    LaunchedEffect(focusedId, previewChannel, preview) {
        preview?.stop()
        if (previewChannel != null) {
            delay(PREVIEW_DELAY_MS)
            previewVisible.value = true
        }
    }
    // A stable null flow to collect when there is no preview player, so showLive stays off.
    val idlePlayingKey = remember { MutableStateFlow<String?>(null) }
    val playingKey = preview?.playingKey ?: idlePlayingKey
    val livePlayingKey by playingKey.collectAsStateWithLifecycle()
    // Rebuilt when the list or its scroll state changes; the lambda reads focusedId when a move
    // fires, not when it was created.
    val navigation = remember(listState, channels) {
        ChannelRepeatNavigation(scope) { direction ->
            moveChannelFocus(
                from = channels.indexOfFirst { it.id == focusedId },
                direction = direction,
                count = channels.size,
                viewport = RibbonFocusViewport(listState, channels, itemRequesters, visibleChannels),
            )
        }
    }
    // Cancelling on replacement or disposal stops any pending repeat from moving focus in a stale
    // list.
    DisposableEffect(navigation) {
        onDispose { navigation.cancel() }
    }
    // Installed through onPreviewKeyEvent so the row sees keys before the cards do.
    val ribbonKeys = rememberRibbonKeyHandler(navigation)

    // Runs once: with the playing channel at index 5 it scrolls to 4, keeping one earlier card in
    // view; index 0 or not found (-1) leaves the scroll alone.
    LaunchedEffect(Unit) {
        channels.indexOfFirst { it.id == playingId }
            .takeIf { it > 0 }
            ?.let { listState.scrollToItem((it - 1).coerceAtLeast(0)) }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Five cards and four gaps fill the width: at 960dp, (960 - 32) / 5 = 185.6dp wide, and
        // 185.6 × 0.62 ≈ 115dp high, inside the 84–120dp clamp.
        val itemWidth = (maxWidth - RibbonGap * 4) / 5f
        val itemHeight = (itemWidth * 0.62f).coerceAtMost(120.dp).coerceAtLeast(84.dp)
        LazyRow(
            Modifier.fillMaxWidth().focusProperties {
                // Only requesters already registered are used, since asking a card that has not
                // composed would fail.
                enter = {
                    focusedId?.takeIf(itemRequesters::containsKey)?.let(itemRequesters::get)
                        ?: playingId?.takeIf(itemRequesters::containsKey)?.let(itemRequesters::get)
                        ?: FocusRequester.Default
                }
            }.onFocusChanged {
                // hasFocus stays true while any card inside has focus; leaving the row cancels key
                // repeat.
                ribbonFocused = it.hasFocus
                onRibbonFocus(it.hasFocus)
                if (!it.hasFocus) navigation.cancel()
            }.onPreviewKeyEvent(ribbonKeys).focusGroup(),
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(RibbonGap)
        ) {
            // Keying by id keeps each card's requester and state attached to its channel when the
            // list reorders.
            items(channels, key = { it.id }) { channel ->
                val requester = itemRequesters.getOrPut(channel.id) {
                    FocusRequester().apply {
                        // Set only when the requester is first made for the channel playing at
                        // that moment.
                        if (channel.id == playingId) PlayerFocusRequesters.channel = this
                    }
                }
                ChannelCard(
                    channel = channel,
                    width = itemWidth,
                    height = itemHeight,
                    selected = channel.id == playingId,
                    focused = channel.id == focusedId,
                    logo = logoFor(channel),
                    nowTitle = epgNow[channel.id]?.title,
                    loader = vm.container.logoLoader,
                    requester = requester,
                    onFocus = {
                        focusedId = channel.id
                        previewVisible.value = false
                        onFocusChannel(channel)
                    },
                    onClick = {
                        if (vm.player.previewAdmitted(channel)) onPick(channel)
                    },
                    preview = if (preview != null && previewChannel != null && previewChannel.id == channel.id) {
                        {
                            // The preview slot is filled only on the card that previewChannel
                            // names, and admission is checked again when playback starts.
                            PreviewSurface(preview, previewChannel, previewVisible.value) {
                                vm.player.previewAdmitted(previewChannel)
                            }
                        }
                    } else null,
                    showLive = channel.id == livePlayingKey
                )
            }
        }
    }
}

/**
 * Hosts a TextureView centred at 16:9 and kept transparent until visible, then hands it to the
 * player once the view exists. When the view is released it is detached from the player.
 */
@Composable
internal fun BoxScope.PreviewSurface(
    preview: RibbonPreviewPlayer,
    stream: Channel,
    visible: Boolean,
    admitted: () -> Boolean
) {
    // The factory stores the view it creates here, so this composition learns of it and the effect
    // below can start.
    val textureState = remember { mutableStateOf<TextureView?>(null) }
    AndroidView(
        factory = { context ->
            TextureView(context).also { texture ->
                textureState.value = texture
            }
        },
        modifier = Modifier.align(Alignment.Center)
            .fillMaxHeight()
            .aspectRatio(16f / 9f)
            .alpha(if (visible) 1f else 0f),
        onRelease = { texture -> preview.detach(texture) }
    )
    val texture = textureState.value
    // Re-runs when the stream or view changes; it returns early while the factory has not yet
    // supplied a view.
    LaunchedEffect(stream, texture) {
        texture ?: return@LaunchedEffect
        if (admitted()) preview.show(stream, texture)
    }
}
