/*
 * Renders settings as one composable that switches on a remembered page value, drawing the root
 * list or one of its sub-pages and sending BACK to each page's parent. The root row's focus title
 * and list scroll live at this level, so they survive while a sub-page replaces the root and are
 * restored on return. The URL and port editors share one draft string, which the QR input can fill
 * from a phone. The LAN server and its dialog stop when the app stops. A new playlist goes through
 * the external-source terms dialog unless the terms are already accepted.
 */
package com.talvetor.tv.ui.settings

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvetor.tv.MainActivity
import com.talvetor.tv.core.LanInputServer
import com.talvetor.tv.data.epg.EpgStatus
import com.talvetor.tv.data.record.RecordingStorage
import com.talvetor.tv.data.record.isBusy
import com.talvetor.tv.data.store.BufferProfile
import com.talvetor.tv.data.store.ClockPosition
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.SearchKeyboardMode
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.AceEngine
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.SectionTitle
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims
import kotlinx.coroutines.launch

/** Side of the QR code bitmap, px. */
private const val QR_SIZE_PX = 480

/**
 * Settings: the root list of sections and the pages it opens ([SettingsPage]). Simple settings are
 * written through [MainViewModel.updateSettings]; text fields can be filled from a phone through
 * the QR input ([LanInputServer]).
 */
@Composable
fun SettingsScreen(vm: MainViewModel) {
    // Each row shows a value read from this snapshot, and update writes a changed copy back.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // update takes a function from the old SettingsState to a new one; every row passes a copy
    // call.
    val update = vm.updateSettingsAction()

    // Holds the page currently shown; writing it switches the whole screen.
    val page = remember { mutableStateOf(SettingsPage.Root) }
    // The root row that last had focus (first: Плейлисты) and the root list's scroll: a page left
    // with BACK hands focus back to the row that opened it.
    val rootFocus = remember { mutableStateOf("Плейлисты") }
    // Created here rather than in RootPage, so the root list keeps its scroll position while a
    // sub-page is shown.
    val rootList = rememberLazyListState()
    // Text of the page being edited (playlist URL, EPG URL, engine port); the QR input fills it.
    val draft = remember { mutableStateOf("") }
    // The EPG URL being replaced, null when a new one is added.
    val editedEpgUrl = remember { mutableStateOf<String?>(null) }

    // External-source terms: the pending request, its dialog state and where focus returns.
    val termsRequest = remember { mutableStateOf<ExternalSourceRequest?>(null) }
    // True while the accept request runs; the dialog gets it as busy.
    val termsBusy = remember { mutableStateOf(false) }
    // Set when accepting fails and cleared when the dialog is cancelled.
    val termsError = remember { mutableStateOf(false) }
    // Read from the store once, on first composition; after that it changes only through
    // acceptExternalTerms.
    val termsAccepted = remember { mutableStateOf(vm.container.settings.externalSourcesAccepted()) }
    // The id of the item that focus goes back to on the playlists page, passed together with a
    // revision counter.
    val termsReturnId = remember { mutableStateOf<String?>(null) }
    // Changing the counter gives the playlists page a new value even when the return id stays the
    // same.
    val termsFocusRevision = remember { mutableStateOf(0) }

    // QR input: the running server and its dialog; both end with the page or when the app stops.
    val qrServer = remember { mutableStateOf<LanInputServer?>(null) }
    // The dialog now shown, or null; its dismiss listener clears it.
    val qrDialog = remember { mutableStateOf<AlertDialog?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: the observer is added again if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Stopping the server directly as well as dismissing covers the case where the
                // server runs but no dialog is stored.
                qrServer.value?.stop()
                qrServer.value = null
                // Dismissing also runs the dialog's own dismiss listener, which clears the stored
                // dialog.
                qrDialog.value?.dismiss()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is what runs when this effect is disposed.
        QrDisposableEffect(lifecycleOwner, observer, qrServer, qrDialog)
    }
    // Whatever the phone sends goes into draft, so the editor page that is open receives it.
    val openQr: () -> Unit = { showQrInput(context, qrServer, qrDialog, draft) }

    // Disabled on the root, so BACK there goes to the next handler out. The three editor pages
    // return to the list that opened them, and every other page returns to the root.
    BackHandler(enabled = page.value != SettingsPage.Root) {
        page.value = when (page.value) {
            SettingsPage.AddPlaylist -> SettingsPage.Playlists
            SettingsPage.EpgSource -> SettingsPage.EpgSources
            SettingsPage.AcePort -> SettingsPage.AceEngine
            else -> SettingsPage.Root
        }
    }

    val pageModifier = Modifier
        .fillMaxSize()
        .padding(horizontal = GlDims.overscanH, vertical = GlDims.overscanV)
    // Each branch fully replaces the previous page; only state held above survives the switch.
    when (page.value) {
        SettingsPage.Root -> RootPage(vm, settings, update, page, draft, rootFocus, rootList, pageModifier)
        SettingsPage.Playlists -> PlaylistsPage(
            playlists = playlists,
            onToggle = vm::togglePlaylist,
            onRemove = vm::removePlaylist,
            onRestore = vm::restorePlaylist,
            onAdd = {
                // The terms are asked for when the new URL is confirmed.
                draft.value = ""
                page.value = SettingsPage.AddPlaylist
            },
            onRefresh = vm::refreshSource,
            onRename = vm::renamePlaylist,
            onEpgShift = vm::setPlaylistEpgShift,
            termsAccepted = termsAccepted.value,
            focusReturnId = termsReturnId.value,
            focusRevision = termsFocusRevision.value,
            onTerms = { termsRequest.value = ExternalSourceRequest.Source(it) },
            onReviewTerms = { termsRequest.value = ExternalSourceRequest.Review },
            modifier = pageModifier,
        )
        // The page stays on the editor until a URL is accepted, or until the terms request takes
        // over.
        SettingsPage.AddPlaylist -> UrlEditorPage(
            title = "Новый плейлист",
            hint = "Адрес плейлиста M3U",
            value = draft.value,
            onValueChange = { draft.value = it },
            onDone = {
                val url = draft.value.trim()
                if (url.isNotEmpty()) {
                    // Acceptance is read again from the store at confirm time rather than from the
                    // termsAccepted state.
                    if (vm.container.settings.externalSourcesAccepted()) {
                        // The playlist is added with an empty name.
                        vm.addPlaylist("", url)
                        page.value = SettingsPage.Playlists
                    } else {
                        // The request carries the URL, which shows the terms dialog; the add
                        // itself is handed to acceptExternalTerms.
                        termsRequest.value = ExternalSourceRequest.Add("", url)
                    }
                }
            },
            modifier = pageModifier,
            onQr = openQr,
        )
        // selected is null while the default guide URL is in use.
        SettingsPage.EpgSources -> EpgSourcesPage(
            urls = settings.userEpgUrls,
            selected = if (settings.epgUseCustom) settings.epgUrl else null,
            onSelect = { url ->
                update {
                    // Choosing null returns to the default URL and turns off custom mode.
                    if (url == null) it.copy(epgUseCustom = false, epgUrl = SettingsState.DEFAULT_EPG_URL)
                    else it.copy(epgUseCustom = true, epgUrl = url)
                }
                vm.refreshEpg(true)
            },
            onAdd = {
                editedEpgUrl.value = null
                draft.value = ""
                page.value = SettingsPage.EpgSource
            },
            onEdit = { url ->
                editedEpgUrl.value = url
                draft.value = url
                page.value = SettingsPage.EpgSource
            },
            onRemove = { url ->
                val wasSelected = settings.epgUseCustom && settings.epgUrl == url
                update {
                    // Checks again inside update, against the latest state. Removing the selected
                    // URL also falls back to the default.
                    if (it.epgUseCustom && it.epgUrl == url) {
                        it.copy(
                            userEpgUrls = it.userEpgUrls - url,
                            epgUseCustom = false,
                            epgUrl = SettingsState.DEFAULT_EPG_URL,
                        )
                    } else {
                        // Removing a URL that is not selected leaves the selection alone.
                        it.copy(userEpgUrls = it.userEpgUrls - url)
                    }
                }
                if (wasSelected) vm.refreshEpg(true)
            },
        )
        // Works in edit mode when editedEpgUrl is set and in add mode when it is null.
        SettingsPage.EpgSource -> UrlEditorPage(
            title = "Источник телепрограммы",
            hint = "Адрес XMLTV (xml, gz или zip)",
            value = draft.value,
            onValueChange = { draft.value = it },
            onDone = {
                val url = draft.value.trim()
                if (url.isNotEmpty()) {
                    // null means the URL is new and is appended.
                    val old = editedEpgUrl.value
                    // Editing replaces the old URL in place, and the selection follows if it
                    // pointed at the old one. With [A, B], A selected and A edited to B, map gives
                    // [B, B], distinct leaves [B], and epgUrl becomes B.
                    update { s ->
                        val urls = if (old == null) s.userEpgUrls + url
                            else s.userEpgUrls.map { if (it == old) url else it }
                        s.copy(
                            userEpgUrls = urls.distinct(),
                            epgUrl = if (s.epgUseCustom && s.epgUrl == old) url else s.epgUrl,
                        )
                    }
                    // Returns to the list only when the trimmed text is not empty; a blank entry
                    // leaves the editor open.
                    page.value = SettingsPage.EpgSources
                }
            },
            modifier = pageModifier,
            onQr = openQr,
        )
        SettingsPage.RecordingStorage -> RecordingStoragePage(vm, settings, update, pageModifier)
        SettingsPage.UnsortedGroups -> UnsortedGroupsPage(vm, settings, update, pageModifier)
        SettingsPage.Parental -> ParentalPage(vm, pageModifier)
        // AceEnginePage gets page and draft so its port row can open the port editor with the
        // current value.
        SettingsPage.AceEngine -> AceEnginePage(settings, update, page, draft, pageModifier)
        SettingsPage.AcePort -> UrlEditorPage(
            title = "Порт движка",
            hint = "Порт HTTP API движка Ace Stream",
            value = draft.value,
            onValueChange = { draft.value = it },
            onDone = {
                draft.value.trim().toIntOrNull()?.takeIf { it in 1..65535 }?.let { port ->
                    update { it.copy(aceExternalPort = port) }
                    // Only a number from 1 to 65535 is saved and closes the editor. "6878 " with a
                    // space is trimmed and saved, while "70000" or text does nothing and the page
                    // stays.
                    page.value = SettingsPage.AceEngine
                }
            },
            modifier = pageModifier,
            onQr = openQr,
        )
    }

    // Copied to a local val so the lambdas below capture a non-null request.
    val pendingTerms = termsRequest.value
    if (pendingTerms != null) {
        // Shown over whatever page is current while a request is pending.
        ExternalSourceTermsDialog(
            busy = termsBusy.value,
            error = termsError.value,
            onContinue = { checked ->
                termsBusy.value = true
                scope.launch {
                    // All the dialog's state holders are passed on, so the view model sets busy,
                    // error, acceptance, focus return and page itself.
                    vm.acceptExternalTerms(
                        checked, pendingTerms, termsBusy, termsError, termsRequest,
                        termsAccepted, termsReturnId, termsFocusRevision, page,
                    )
                }
            },
            onCancel = {
                termsRequest.value = null
                termsError.value = false
            },
        )
    }
}

/**
 * One settings row: a title and its current value; OK runs [onClick]. With [focus], the row records
 * its title there when it takes focus, and the row it names takes focus when drawn.
 */
@Composable
private fun SettingRow(title: String, value: String?, focus: MutableState<String>? = null, onClick: () -> Unit) {
    // Each row has its own requester so it can take focus when its title is the recorded one.
    val requester = remember { FocusRequester() }
    // When the recorded title matches this row, focus is requested once as the row enters
    // composition. This is how returning to a list restores focus to the row that was left.
    if (focus?.value == title) LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    // Every time the row gains focus, its title is recorded, so the last focused row is always the
    // one remembered.
    FocusCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().focusRequester(requester),
        shape = Gl.shapes.chip,
        onFocusChanged = { if (it) focus?.value = title },
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = GlDims.space4, vertical = GlDims.space3),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes all free width and pushes the value to the right edge.
            GlText(title, modifier = Modifier.weight(1f), style = Gl.type.body, color = Gl.colors.textHigh)
            // Rows with a null value show only the title.
            if (value != null) GlText(value, style = Gl.type.label, color = Gl.colors.textMid)
        }
    }
}

private fun onOff(value: Boolean) = if (value) "Вкл" else "Выкл"

/** The entry after [current] in [options], wrapping; a value not in the list moves to the first. */
private fun <T> nextOf(options: List<T>, current: T): T =
    options[(options.indexOf(current) + 1) % options.size]

private fun LazyListScope.toggleRow(
    title: String,
    value: Boolean,
    focus: MutableState<String>,
    update: ((SettingsState) -> SettingsState) -> Unit,
    flip: (SettingsState) -> SettingsState,
) {
    // The title is the item key, which keeps a toggle's identity stable as the list changes.
    item(key = title) { SettingRow(title, onOff(value), focus) { update(flip) } }
}

/** The guide's update status as the value of its row. */
private fun epgStatusText(status: EpgStatus): String? = when (status) {
    // Idle gives null, so the refresh row shows no value.
    EpgStatus.Idle -> null
    EpgStatus.Loading -> "Загрузка…"
    is EpgStatus.Ready -> "Каналов: ${status.channels} · передач: ${status.programmes} · ${formatTime(status.at)}"
    is EpgStatus.Failed -> "Ошибка: ${status.reason}"
}

/**
 * The root page is one lazy list of section headers and rows; each row either flips a setting
 * through update, steps through a fixed list of values, or opens a sub-page.
 */
@Composable
private fun RootPage(
    vm: MainViewModel,
    settings: SettingsState,
    update: ((SettingsState) -> SettingsState) -> Unit,
    page: MutableState<SettingsPage>,
    draft: MutableState<String>,
    focus: MutableState<String>,
    listState: LazyListState,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Remembered per context. When no MainActivity is found, the backup rows do nothing because
    // their calls go through ?.
    val activity = remember(context) { context.findMainActivity() }
    val epgStatus by vm.epgStatus.collectAsStateWithLifecycle()
    // Prebuilt composable lambdas used as section headers and spacers.
    val singletons = ComposableSingletonsSettingsScreenKt
    LazyColumn(modifier = modifier, state = listState, verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        item(content = singletons.lambdaPlaylistSection)
        item { SettingRow("Плейлисты", null, focus) { page.value = SettingsPage.Playlists } }
        // The action is taken from the view model each time the item composes and is used as the
        // row's onClick.
        item { SettingRow("Обновить плейлисты", null, focus, vm.reloadPlaylistAction()) }
        toggleRow("Объединять дубли каналов", settings.mergeDuplicates, focus, update) {
            it.copy(mergeDuplicates = !it.mergeDuplicates)
        }
        toggleRow("Выбирать лучший источник", settings.preferBestQuality, focus, update) {
            it.copy(preferBestQuality = !it.preferBestQuality)
        }
        item {
            // Shows how many groups are marked unsorted.
            SettingRow("Неотсортированные группы", settings.unsortedGroups.size.toString(), focus) {
                page.value = SettingsPage.UnsortedGroups
            }
        }

        item(content = singletons.lambdaSearchSection)
        item {
            SettingRow("Клавиатура поиска", settings.searchKeyboardMode.title, focus) {
                // nextOf steps through the enum's entries in declaration order and wraps after the
                // last one.
                update { it.copy(searchKeyboardMode = nextOf(SearchKeyboardMode.entries, it.searchKeyboardMode)) }
            }
        }

        item(content = singletons.lambdaEpgSection)
        item {
            SettingRow("Источник телепрограммы", if (settings.epgUseCustom) settings.epgUrl else "Из плейлиста", focus) {
                page.value = SettingsPage.EpgSources
            }
        }
        item {
            SettingRow("Сдвиг телепрограммы", "${settings.epgShiftMinutes} мин", focus) {
                // The cycle is 0, 60, 120, 180, -180, -120, -60 and back to 0. A stored value not
                // in the list, such as 30, gives index -1, which becomes 0.
                update { it.copy(epgShiftMinutes = nextOf(EPG_SHIFTS, it.epgShiftMinutes)) }
            }
        }
        item { SettingRow("Обновить телепрограмму", epgStatusText(epgStatus), focus) { vm.refreshEpg(true) } }

        item(content = singletons.lambdaPlaybackSection)
        toggleRow("Переключение каналов вверх/вниз", settings.channelUpDown, focus, update) {
            it.copy(channelUpDown = !it.channelUpDown)
        }
        toggleRow("Открывать последний канал при запуске", settings.openLastChannelOnStart, focus, update) {
            it.copy(openLastChannelOnStart = !it.openLastChannelOnStart)
        }
        toggleRow("Часы на экране", settings.showClock, focus, update) { it.copy(showClock = !it.showClock) }
        item {
            // The raw enum name is shown as the value.
            SettingRow("Положение часов", settings.clockPosition.name, focus) {
                update { it.copy(clockPosition = nextOf(ClockPosition.entries, it.clockPosition)) }
            }
        }
        item {
            // Cycles 3, 5, 10, 15 seconds and back to 3; the player banner uses this delay.
            SettingRow("Скрывать информацию через", "${settings.hudTimeoutSec} с", focus) {
                update { it.copy(hudTimeoutSec = nextOf(HUD_TIMEOUTS, it.hudTimeoutSec)) }
            }
        }
        item {
            SettingRow("Буфер эфира", settings.bufferLive.title, focus) {
                update { it.copy(bufferLive = nextOf(BufferProfile.entries, it.bufferLive)) }
            }
        }
        item {
            SettingRow("Буфер архива", settings.bufferArchive.title, focus) {
                update { it.copy(bufferArchive = nextOf(BufferProfile.entries, it.bufferArchive)) }
            }
        }
        item {
            SettingRow("Декодер", settings.decoder.title, focus) {
                update { it.copy(decoder = nextOf(DecoderMode.entries, it.decoder)) }
            }
        }
        toggleRow("Частота кадров экрана по видео", settings.autoFrameRate, focus, update) {
            it.copy(autoFrameRate = !it.autoFrameRate)
        }
        toggleRow("Туннельное воспроизведение", settings.tunneling, focus, update) { it.copy(tunneling = !it.tunneling) }
        toggleRow("Локальный буфер", settings.localBufferEnabled, focus, update) {
            it.copy(localBufferEnabled = !it.localBufferEnabled)
        }
        item {
            SettingRow("Размер локального буфера", "${settings.localBufferMb} МБ", focus) {
                update { it.copy(localBufferMb = nextOf(BUFFER_SIZES_MB, it.localBufferMb)) }
            }
        }
        item {
            SettingRow("Глубина локального буфера", "${settings.localBufferMinutes} мин", focus) {
                update { it.copy(localBufferMinutes = nextOf(BUFFER_MINUTES, it.localBufferMinutes)) }
            }
        }
        // A fixed key keeps the audio block's identity apart from the title-keyed toggles.
        item(key = "audio") { AudioControls(settings, vm.player.audioAvailability, true, update) }

        item(content = singletons.lambdaPreviewSection)
        toggleRow("Предпросмотр канала", settings.previewEnabled, focus, update) {
            it.copy(previewEnabled = !it.previewEnabled)
        }
        toggleRow("Сетка каналов", settings.channelGrid, focus, update) { it.copy(channelGrid = !it.channelGrid) }
        toggleRow("Видео в ленте каналов", settings.ribbonPreview, focus, update) {
            it.copy(ribbonPreview = !it.ribbonPreview)
        }
        toggleRow("Звук предпросмотра", settings.previewSound, focus, update) { it.copy(previewSound = !it.previewSound) }
        item {
            SettingRow("Задержка звука", "${settings.previewDelayMs} мс", focus) {
                update { it.copy(previewDelayMs = nextOf(PREVIEW_DELAYS_MS, it.previewDelayMs)) }
            }
        }

        item(content = singletons.lambdaRecordingSection)
        item {
            // An empty path means the default folder.
            SettingRow("Место для записей", settings.recordingsPath.ifEmpty { "По умолчанию" }, focus) {
                page.value = SettingsPage.RecordingStorage
            }
        }
        item {
            SettingRow("Объём для записей", "${settings.recordingsCapGb} ГБ", focus) {
                update { it.copy(recordingsCapGb = nextOf(RECORDING_CAPS_GB, it.recordingsCapGb)) }
            }
        }
        item {
            SettingRow("Наибольшая длина записи", "${settings.recordingsLimitMinutes} мин", focus) {
                update { it.copy(recordingsLimitMinutes = nextOf(RECORDING_LIMITS_MIN, it.recordingsLimitMinutes)) }
            }
        }

        item(content = singletons.lambdaSortingSection)
        toggleRow("Каналы по популярности", settings.sortChannelsByPopularity, focus, update) {
            it.copy(sortChannelsByPopularity = !it.sortChannelsByPopularity)
        }
        toggleRow("Группы по популярности", settings.sortGroupsByPopularity, focus, update) {
            it.copy(sortGroupsByPopularity = !it.sortGroupsByPopularity)
        }

        item(content = singletons.lambdaPinTitle)
        item(content = singletons.lambdaPinHint)
        item { SettingRow("PIN и категории", null, focus) { page.value = SettingsPage.Parental } }

        item(content = singletons.lambdaBackupSection)
        // Export and restore run on the activity; they do nothing when no activity was found.
        item { SettingRow("Сохранить копию в файл", null, focus) { activity?.exportDeviceBackup() } }
        item { SettingRow("Восстановить из файла", null, focus) { activity?.restoreDeviceBackup() } }

        item(content = singletons.lambdaTorrentTvSection)
        item {
            SettingRow("Движок Ace Stream", null, focus) { page.value = SettingsPage.AceEngine }
        }
        item {
            SettingRow("Порт движка", settings.aceExternalPort.toString(), focus) {
                draft.value = settings.aceExternalPort.toString()
                page.value = SettingsPage.AcePort
            }
        }

        item(content = singletons.lambdaVersionTopSpacer)
        item(content = singletons.lambdaBuildVersion)
        item(content = singletons.lambdaVersionBottomSpacer)
    }
}

/**
 * The order of each list is the order its row cycles through on each press.
 */
private val EPG_SHIFTS = listOf(0, 60, 120, 180, -180, -120, -60)
private val HUD_TIMEOUTS = listOf(3, 5, 10, 15)
private val BUFFER_SIZES_MB = listOf(128, 256, 512, 1024)
private val BUFFER_MINUTES = listOf(5, 15, 30, 60)
private val PREVIEW_DELAYS_MS = listOf(300, 700, 1_500)
private val RECORDING_CAPS_GB = listOf(2, 4, 8, 16, 32)
private val RECORDING_LIMITS_MIN = listOf(60, 120, 180, 240, 360)

@Composable
private fun RecordingStoragePage(
    vm: MainViewModel,
    settings: SettingsState,
    update: ((SettingsState) -> SettingsState) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Read to learn whether a recording is being written, which locks the folder choice.
    val recorder by vm.container.recordings.state.collectAsStateWithLifecycle()
    // Remembered without keys, so the options and their free space are worked out once while this
    // page stays composed.
    val options = remember { RecordingStorage.options(context) }
    // An empty path becomes null, which marks the default row as active.
    val storage = RecordingContext(options, settings.recordingsPath.ifEmpty { null }, recorder.isBusy)
    val focus = remember { mutableStateOf("По умолчанию") }
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        item { SectionTitle("Место для записей") }
        item {
            // The check mark sits on the default row when no folder is set.
            SettingRow("По умолчанию", if (storage.active == null) "✓" else null, focus) {
                // While busy, the tap is ignored without any message beyond the note at the
                // bottom.
                if (!storage.busy) update { it.copy(recordingsPath = "") }
            }
        }
        // Options may be null, which lists no folders.
        items(storage.options.orEmpty(), key = { it.path }) { option ->
            val free = option.freeBytes / (1024L * 1024 * 1024)
            // Free space is in whole GiB by integer division, so 5.7 GiB shows as 5.
            SettingRow(option.label, if (option == storage.active) "✓ · $free ГБ свободно" else "$free ГБ свободно", focus) {
                // The folder is not changed while a recording is being written.
                if (!storage.busy) update { it.copy(recordingsPath = option.path) }
            }
        }
        // The note appears only while a recording is being written.
        if (storage.busy) item { GlText("Идёт запись: место изменить нельзя", style = Gl.type.label, color = Gl.colors.textLow) }
    }
}

@Composable
private fun UnsortedGroupsPage(
    vm: MainViewModel,
    settings: SettingsState,
    update: ((SettingsState) -> SettingsState) -> Unit,
    modifier: Modifier,
) {
    val tabs by vm.tabs.collectAsStateWithLifecycle()
    // Focus starts on the first editable tab, or on an empty title when there is none.
    val focus = remember { mutableStateOf(tabs.firstOrNull { it.editable }?.title.orEmpty()) }
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        item { SectionTitle("Неотсортированные группы") }
        // Only editable tabs are listed, keyed by id.
        items(tabs.filter { it.editable }, key = { it.id }) { tab ->
            val on = tab.title in settings.unsortedGroups
            SettingRow(tab.title, onOff(on), focus) {
                // Membership is by title: pressing adds the title to the set or removes it.
                update { it.copy(unsortedGroups = if (on) it.unsortedGroups - tab.title else it.unsortedGroups + tab.title) }
            }
        }
    }
}

@Composable
private fun ParentalPage(vm: MainViewModel, modifier: Modifier) {
    val tabs by vm.tabs.collectAsStateWithLifecycle()
    // Re-read the locks whenever the parental state changes.
    val changes by vm.parentalChanges.collectAsStateWithLifecycle()
    // Reuses the same PIN header lambdas as the root page.
    val singletons = ComposableSingletonsSettingsScreenKt
    // Focus starts on the change-PIN row.
    val focus = remember { mutableStateOf("Сменить PIN") }
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        item(content = singletons.lambdaPinTitle)
        item(content = singletons.lambdaPinHint)
        item { Spacer(Modifier.height(GlDims.space2)) }
        // The view model's action is used as the row's onClick.
        item { SettingRow("Сменить PIN", null, focus, vm.changeParentalPinAction()) }
        items(tabs.filter { it.editable }, key = { it.id }) { tab ->
            val locked = remember(changes, tab.id) { vm.groupProtected(tab.id) }
            // The row label follows the remembered lock state.
            SettingRow(tab.title, if (locked) "Под PIN" else "Открыта", focus) { vm.toggleGroupProtection(tab.id) }
        }
    }
}

@Composable
private fun AceEnginePage(
    settings: SettingsState,
    update: ((SettingsState) -> SettingsState) -> Unit,
    page: MutableState<SettingsPage>,
    draft: MutableState<String>,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Installed engines, refreshed whenever a package is added or removed.
    val engines by produceState(AceEngine.availableEngines(context)) {
        // The receiver gets the produceState scope, which lets it set a new value for engines.
        val receiver = AceEnginesReceiver(this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry a package: data URI, so the filter needs this scheme to
            // match them.
            addDataScheme("package")
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The receiver is unregistered when the page leaves composition.
        awaitDispose { context.unregisterReceiver(receiver) }
    }
    // Focus starts on the first engine's label, or on the port row when no engine is installed.
    val focus = remember { mutableStateOf(engines.values.firstOrNull() ?: "Порт движка") }
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(GlDims.space1)) {
        item { SectionTitle("Движок Ace Stream") }
        // engines maps package name to label; the package is both the key and the value saved on
        // selection.
        items(engines.entries.toList(), key = { it.key }) { (pkg, label) ->
            SettingRow(label, if (pkg == settings.aceEnginePackage) "✓" else null, focus) {
                update { it.copy(aceEnginePackage = pkg) }
            }
        }
        item {
            SettingRow("Порт движка", settings.aceExternalPort.toString(), focus) {
                draft.value = settings.aceExternalPort.toString()
                page.value = SettingsPage.AcePort
            }
        }
    }
}

/**
 * Unwraps the ContextWrapper chain through baseContext until it finds a MainActivity, and returns
 * null when the chain ends without one.
 */
private fun Context.findMainActivity(): MainActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is MainActivity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Starts the LAN input server and shows its address as a QR code. Text a phone sends goes into
 * [field] and closes the dialog; closing the dialog stops the server.
 */
private fun showQrInput(
    context: Context,
    qrServer: MutableState<LanInputServer?>,
    qrDialog: MutableState<AlertDialog?>,
    field: MutableState<String>,
) {
    // Any earlier server and dialog are shut first, so only one input session runs at a time.
    qrServer.value?.stop()
    qrDialog.value?.dismiss()
    // main.post puts the state write and the dismiss on the main thread, where the dialog and
    // Compose state are touched.
    val main = Handler(Looper.getMainLooper())
    val server = LanInputServer { text ->
        main.post {
            // Sending text also closes the dialog, which in turn stops the server.
            field.value = text.trim()
            qrDialog.value?.dismiss()
        }
    }
    // start returns the address to show, or null when there is no local network to serve on.
    val address = server.start()
    // On failure the server is not stored and only a message dialog is shown.
    if (address == null) {
        AlertDialog.Builder(context)
            .setTitle("Ввод с телефона")
            .setMessage("Нет подключения к локальной сети")
            .setPositiveButton("Закрыть", null)
            .show()
        return
    }
    qrServer.value = server
    // The QR code encodes the same address the message shows.
    val image = ImageView(context).apply { setImageBitmap(qrBitmap(address, QR_SIZE_PX)) }
    qrDialog.value = AlertDialog.Builder(context)
        .setTitle("Ввод с телефона")
        .setMessage("Откройте на телефоне $address и отправьте текст")
        .setView(image)
        .setNegativeButton("Закрыть", null)
        .setOnDismissListener {
            // Runs on every dismissal, whether by the button, text from the phone or ON_STOP.
            server.stop()
            // The identity check clears the field only if it still holds this server. A later call
            // may already have stored a newer one before this listener runs.
            if (qrServer.value === server) qrServer.value = null
            qrDialog.value = null
        }
        .show()
}

/** Black-on-white QR code of [text], [size] px square. */
private fun qrBitmap(text: String, size: Int): Bitmap {
    // The matrix is size by size and is read as get(x, y).
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Pixels are filled row by row: x is i % size and y is i / size. With size 480, i = 481 is (1,
    // 1).
    val pixels = IntArray(size * size) { i ->
        if (matrix.get(i % size, i / size)) AndroidColor.BLACK else AndroidColor.WHITE
    }
    // ARGB_8888 takes the colour ints exactly as given.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
