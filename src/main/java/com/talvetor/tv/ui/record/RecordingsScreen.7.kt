/*
 * Builds the Recordings screen of the Library tab. RecordingsScreen collects the view model's UI
 * state and leaves at once for the access gate when the session is lost. Otherwise it wires
 * view-model methods and navigation callbacks into three parameter bundles, which RecordingsScene
 * passes to the modal layer, the shelf rail and the routed body. The chosen section is local
 * remembered state, changed by the sub-nav and by the archive and EPG shortcuts. The free-space
 * sheet state and the recordings disk total come from rememberFreeSpacePlan, whose modal value and
 * setter go into both the modal bundle and the body bundle. This lets the body open a sheet that
 * RecModals then draws, and every dialog is shown only while its pending value is non-null.
 */
package com.talvetor.tv.ui.record

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.sizeLabel
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.components.GlassPanel
import com.talvetor.tv.ui.components.consumeOpeningPress
import com.talvetor.tv.ui.components.onBackKey
import com.talvetor.tv.ui.icons.GlIcons
import com.talvetor.tv.ui.theme.Gl
import com.talvetor.tv.ui.theme.GlDims

/** Section the Recordings screen shows. */
enum class RecordingsSection { Recordings, Archive, ChannelsEpg }

/** Bottom sub-nav, in design order. */
private val SubNav = listOf(
    RecordingsSection.Recordings to "Записи",
    RecordingsSection.Archive to "Архив",
    RecordingsSection.ChannelsEpg to "Каналы и EPG",
)

private val CONFIRM_WIDTH = 400.dp

/**
 * Every navigation callback defaults to a no-op, so the screen can be hosted with only the
 * callbacks a caller cares about; the view model comes from hiltViewModel().
 */
@Composable
fun RecordingsScreen(
    onOpenDevices: () -> Unit = {},
    onOpenSubscription: () -> Unit = {},
    onPlay: (AviaPlaybackTarget) -> Unit = {},
    onPlayChannel: (Channel) -> Unit = {}, // archive row → time-shift on the live channel
    onOpenChannelDetail: (String) -> Unit = {},
    onOpenReminder: (String) -> Unit = {},
    contentFocus: FocusRequester? = null,
    onLostAuth: () -> Unit = {},
    vm: RecordingsViewModel = hiltViewModel(),
) {
    // collectAsState recomposes the screen on each new UI state emitted by the view model.
    val ui by vm.ui.collectAsState()
    // Collected here so that onRecordFromApphud below is recomputed whenever this transport flag
    // changes.
    val apphudTransport by ipTvTransportSelected.collectAsState()
    // A first-ever unauthorised load is a dead session, not an empty screen — bounce to
    // the access gate the same way Home does.
    if (ui.lostAuth) {
        // LaunchedEffect(Unit) fires onLostAuth once on entering this branch rather than on every
        // recomposition, and the early return keeps the whole scene out of composition while
        // navigation leaves.
        LaunchedEffect(Unit) { onLostAuth() }
        return
    }
    // This capability gates every recording-control path below: the record action, the series
    // opener and the play route are all built from it.
    val controlEnabled = deviceCapabilities().controlEnabled
    // Held with plain remember, so the section goes back to Recordings whenever this composable
    // leaves composition and comes back.
    var section by remember { mutableStateOf(RecordingsSection.Recordings) }
    // A newly recorded program shows up in Home's «Записано» strip, so hand it the row data to
    // refresh. Effect recording is the exception — it turns on from the в записи row without adding
    // an item — so drop Home's catalog to force that screen to rebuild and show the glyph.
    val recordCtl: ((Channel) -> Unit)? = remember(controlEnabled, onPlayChannel) {
        // The remember is keyed on controlEnabled, so toggling the capability rebuilds the action.
        // When control is off the body receives null and has no record action to offer.
        if (controlEnabled) {
            { channel: Channel ->
                vm.recordAiring(
                    channel = channel,
                    onRecordedItem = RecordedProgramTracker::bump,
                    onScheduledItem = RecordedProgramTracker::markScheduledDirty,
                    onEffectChanged = RecordedProgramTracker::invalidate,
                )
            }
        } else {
            // A null record action is the signal to the body that recording cannot be started from
            // this device.
            null
        }
    }
    // The archive row opens a starter; the toggle flips it in place after a ТС command.
    // Ref-stable so the launch-time preload isn't retriggered by a superseded recording state.
    val onPreload = remember(vm) { vm::preloadAirings }
    // Episode rows open their own series route — it points to the exact Home show.
    val openSeries = remember(controlEnabled, onOpenChannelDetail) {
        // openSeriesDetail gets the capability and the channel-detail navigator; its result is
        // nullable, matching onOpenSeries in RecBodyExtras.
        openSeriesDetail(controlEnabled, onOpenChannelDetail)
    }
    // Wrapping the method reference in remember(vm) keeps one stable instance, so children taking
    // it are not recomposed just because a new reference was created.
    val onMatch = remember(vm) { vm::matchEpisode }
    // The remembered route's onPlayRec keeps the same identity until the capability or either
    // navigator changes; it is passed as both onPlayFull and onPlayRec.
    val onPlayRec = remember(controlEnabled, onOpenChannelDetail, onPlay) {
        // The flag is read when the block runs and is not a remember key, so the captured value
        // only changes when one of the three keys changes.
        val liveTvProps = com.talvetor.tv.core.PropertyFlags.isLiveTv
        val dispatch = playRecordRoute(controlEnabled, onOpenChannelDetail, onPlay, liveTvProps)
        dispatch.onPlayRec
    }
    // This route is built on every recomposition, and only its openTvDuplicate handler is used;
    // that handler is wrapped in throttledAction when it goes into the body extras.
    val dispatch = playRecordRoute(
        controlEnabled, onOpenChannelDetail, onPlay, com.talvetor.tv.core.PropertyFlags.isLiveTv
    )
    val openTvDuplicate = dispatch.openTvDuplicate
    val stopRec = vm::stopRec
    val setAutostart = vm::setAutostart
    // The same delete reference goes to the modal bundle and to the body extras, so the confirm
    // dialog and the body delete through one call.
    val deleteRec = vm::delete
    // Library seed (diagnostic, debug-gated): serve the big library once so every
    // surface below shows the real expected size; the VM merge-seeds it under the catalog.
    if (com.talvetor.tv.BuildConfig.DEBUG && dbg.bigEpisodeLibrary.value.flag) {
        // This runs only in debug builds with the big-library flag set, and only once per
        // composition; if there is no session or no server URL, the let skips the call.
        LaunchedEffect(Unit) { AviaSessionGate.session.value?.serverUrl?.let(Ctrl::ensureLibrary) }
    }
    // A non-null picking value on the index is what turns on the manage buttons in the body.
    val index = ui.index
    // The plan is keyed on the section. Its modal value and setter go into both bundles below, so
    // the body can open a free-space sheet and RecModals draws it.
    val plan = io.rememberFreeSpacePlan(section)
    // The processing value is true while the view model is busy or while any viewing id is still
    // in flight, and it is handed to the rail.
    RecordingsScene(
        ui = ui,
        section = section,
        onSelectSection = { section = it },
        processing = ui.processing || ui.busyViewingIds.isNotEmpty(),
        contentFocus = contentFocus,
        libraryModals = LibraryModals(
            pendingDelete = ui.pendingDelete,
            setPendingDelete = vm::setPendingDelete,
            onSaveCopyToMedia = vm::toDownloads,
            onDeleteRecording = deleteRec,
            pendingReminderRemove = ui.pendingReminderRemove,
            setPendingReminderRemove = vm::setPendingReminderRemove,
            onRemoveReminder = vm::removeReminder,
            pendingHistoryDelete = ui.pendingHistoryDelete,
            setPendingHistoryDelete = vm::setPendingHistoryDelete,
            onDeleteWatched = vm::deleteWatched,
            freeModal = plan.modal,
            setFreeModal = plan.setModal,
            onFreeAction = plan.onAction,
            onPickFolder = plan.onPickFolder,
            onSelectOpenTvDownloadFolder = plan.onOpenTvFolder,
        ),
        bodyParams = RecBodyParams(
            airingsState = ui.airings,
            selectedAiring = ui.selectedAiring,
            setSelectedAiring = vm::setSelectedAiring,
            recording = ui.recording,
            index = index,
            controlEnabled = controlEnabled,
            showManageButtons = index.picking != null,
            freeModal = plan.modal,
            setFreeModal = plan.setModal,
            recordingsDiskTotal = plan.recordsTotal,
            onInstallUpdate = throttledAction(vm::installUpdate),
            onOpenSubscription = onOpenSubscription,
            plannedAiringKeys = ui.plannedAiringKeys,
            busyAiringKeys = ui.busyAiringKeys,
            lastToggleSignal = ui.lastToggleSignal,
            viewingIds = ui.viewingIds,
            busyViewingIds = ui.busyViewingIds,
            onRecordFromApphud = remember(onPlayChannel, apphudTransport) { apphudTransport && onPlayChannel != null },
        ),
        bodyExtras = RecBodyExtras(
            onPreloadAirings = onPreload,
            onRefreshArchive = vm::refresh,
            onPlayFull = onPlayRec,
            onRecordAiring = recordCtl,
            onStopRecording = stopRec,
            onSetAutostart = setAutostart,
            onOpenSeries = openSeries,
            onMatchAiring = onMatch,
            onPlayRec = onPlayRec,
            onOpenUrl = plan.onOpenUrl,
            onOpenTvDuplicate = throttledAction(openTvDuplicate),
            onDownloadRecording = vm::toDownloads,
            onDeleteRecording = deleteRec,
            onRemoveReminder = vm::removeReminder,
            onDeleteWatched = throttledAction(vm::deleteWatched),
            onOpenChannelDetail = onOpenChannelDetail,
            onGoArchive = { section = RecordingsSection.Archive },
            onGoChannelsEpg = { section = RecordingsSection.ChannelsEpg },
            onGoSubscription = onOpenSubscription,
            onGoDevices = onOpenDevices,
            onOpenReminder = onOpenReminder,
        ),
    )
}

/** Modal params, split off so `RecordingsScene` stays under the parameter budget. */
private data class LibraryModals(
    val pendingDelete: Recording?,
    val setPendingDelete: (Recording?) -> Unit,
    val onSaveCopyToMedia: (Recording) -> Unit,
    val onDeleteRecording: (Recording) -> Unit,
    val pendingReminderRemove: RcReminder?,
    val setPendingReminderRemove: (RcReminder?) -> Unit,
    val onRemoveReminder: (RcReminder) -> Unit,
    val pendingHistoryDelete: WatchEntry?,
    val setPendingHistoryDelete: (WatchEntry?) -> Unit,
    val onDeleteWatched: (WatchEntry) -> Unit,
    val freeModal: FreeSpaceModal?,
    val setFreeModal: (FreeSpaceModal?) -> Unit,
    val onFreeAction: (FreeSpaceModal) -> Unit,
    val onPickFolder: (FreeSpaceModal) -> Unit,
    val onSelectOpenTvDownloadFolder: () -> Unit,
)

/** The right-hand body inputs (read-only state), split off like [LibraryModals]. */
private data class RecBodyParams(
    val airingsState: AviaState<List<RcAiring>>,
    val selectedAiring: RcAiring?,
    val setSelectedAiring: (RcAiring?) -> Unit,
    val recording: Recording?,
    val index: RecordingIndex,
    val controlEnabled: Boolean,
    val showManageButtons: Boolean,
    val freeModal: FreeSpaceModal?,
    val setFreeModal: (FreeSpaceModal?) -> Unit,
    val recordingsDiskTotal: Long,
    val onInstallUpdate: () -> Unit,
    val onOpenSubscription: () -> Unit,
    val plannedAiringKeys: Set<String>,
    val busyAiringKeys: Set<String>,
    val lastToggleSignal: AiringToggleSignal,
    val viewingIds: Set<String>,
    val busyViewingIds: Set<String>,
    val onRecordFromApphud: Boolean,
)

/** The action/navigation callbacks, split off like [LibraryModals]. */
private data class RecBodyExtras(
    val onPreloadAirings: (RcChannelOption) -> Unit,
    val onRefreshArchive: () -> Unit,
    val onPlayFull: (Recording) -> Unit,
    val onRecordAiring: ((Channel) -> Unit)?,
    val onStopRecording: (String) -> Unit,
    val onSetAutostart: (RcChannelOption, WatchTarget?, Boolean) -> Unit,
    val onOpenSeries: ((String) -> Unit)?,
    val onMatchAiring: (Airing, Boolean) -> Unit,
    val onPlayRec: (Airing, Boolean) -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onOpenTvDuplicate: () -> Unit,
    val onDownloadRecording: (Recording) -> Unit,
    val onDeleteRecording: (Recording) -> Unit,
    val onRemoveReminder: (RcReminder) -> Unit,
    val onDeleteWatched: (WatchEntry) -> Unit,
    val onOpenChannelDetail: (String) -> Unit,
    val onGoArchive: () -> Unit,
    val onGoChannelsEpg: () -> Unit,
    val onGoSubscription: () -> Unit,
    val onGoDevices: () -> Unit,
    val onOpenReminder: (String) -> Unit,
)

/** The left rail plus the routed body column; the title column sits beside the scene. */
@Composable
private fun RecordingsScene(
    ui: RcUi,
    section: RecordingsSection,
    onSelectSection: (RecordingsSection) -> Unit,
    processing: Boolean,
    contentFocus: FocusRequester?,
    libraryModals: LibraryModals,
    bodyParams: RecBodyParams,
    bodyExtras: RecBodyExtras,
) {
    // Rail, body and the modal overlays are children of the global AppFrame row — the very
    // same grid Home uses, so the shell lands at identical spots.
    ModalFreezeTab(
        glModalActive = ModalRegistry.glModalActive ||
                AviaModalRegistry.avia.contains(AviaModalTab.Library),
    )
    // Modals are placed ahead of the rail and the body in the same parent. Each one appears only
    // while its pending value is set.
    RecModals(
        ui = ui,
        focus = contentFocus,
        params = libraryModals,
    )
    // The rail marks Library as active and takes the shared focus requesters. contentFocus doubles
    // as the Home focus target, so moving focus from the rail lands in this screen's content.
    AviaShelfRail(
        onHome = avia.actions.goHome,
        onSearch = avia.actions.openSearch,
        onLibrary = avia.actions.goLibrary,
        onSettings = avia.actions.goSettings,
        active = AviaTab.Library,
        processing = processing,
        homeFocus = contentFocus,
        searchFocus = avia.surface.searchFocus,
        libraryFocus = avia.surface.railFocus,
        settingsFocus = avia.surface.settingsFocus,
        libraryAtTop = avia.surface.libraryFocusAtTop,
        settingsAtTop = avia.surface.settingsFocusAtTop,
        modifierBase = Modifier.aviaRailSize(),
    )
    // The body fills the full height and takes the row space its weight grants after the rail.
    Box(Modifier.weight(1f).fillMaxHeight()) {
        RecordingsBody(
            ui = ui,
            section = section,
            params = bodyParams,
            extras = bodyExtras,
        )
    }
}

/** All the Recordings modals (delete-recording / reminder / forget / free-space pick). */
@Composable
private fun RecModals(
    ui: RcUi,
    @Suppress("UNUSED_PARAMETER") focus: FocusRequester?,
    params: LibraryModals,
) {
    // Saving a copy to media is offered only when the recording has a local URI, because takeIf
    // yields null otherwise. Confirm deletes first and then clears the pending value, which closes
    // the dialog.
    ui.pendingDelete?.let { rec ->
        DeleteConfirm(
            recording = rec,
            onSaveToMedia = { params.onSaveCopyToMedia(rec) }.takeIf { rec.localUri != null },
            onConfirm = { params.onDeleteRecording(rec); params.setPendingDelete(null) },
            onCancel = remember(params) { { params.setPendingDelete(null) } },
        )
    }
    // With HIDE_REMINDERS set, no reminder-removal dialog is drawn at all, and any pending
    // reminder value simply stays in the UI state.
    if (!UiFlags.HIDE_REMINDERS) {
        // Reminder removal reuses the history confirm dialog; onDelete removes the reminder and
        // then clears the pending value.
        ui.pendingReminderRemove?.let { rem ->
            HistoryDeleteConfirm(
                title = rem.title,
                onDelete = { params.onRemoveReminder(rem); params.setPendingReminderRemove(null) },
                onCancel = remember(params) { { params.setPendingReminderRemove(null) } },
            )
        }
    }
    // Deleting a watched entry follows the same confirm pattern: act on the entry, then clear the
    // pending value so the dialog closes.
    ui.pendingHistoryDelete?.let { entry ->
        HistoryDeleteConfirm(
            title = entry.title,
            onDelete = { params.onDeleteWatched(entry); params.setPendingHistoryDelete(null) },
            onCancel = remember(params) { { params.setPendingHistoryDelete(null) } },
        )
    }
    // The folder picker is passed only for the RecordingsFolder sheet, and the OpenTv folder
    // selector only for the OpenTvDownload sheet; every other sheet gets null for both. Cancel
    // sets the plan's modal to null.
    params.freeModal?.let { modal ->
        FreeSpaceManagerDialog(
            modal = modal,
            onAction = params.onFreeAction,
            onPickFolder = { params.onPickFolder(modal) }
                .takeIf { modal == FreeSpaceModal.RecordingsFolder },
            onSelectOpenTvFolder = params.onSelectOpenTvDownloadFolder
                .takeIf { modal == FreeSpaceModal.OpenTvDownload },
            onCancel = remember(params) { { params.setFreeModal(null) } },
        )
    }
}

/**
 * Holds the free-space sheet state and the handlers that rememberFreeSpacePlan produces; modal and
 * setModal are the shared open-sheet state read by both the modals and the body.
 */
private data class FreeSpacePlan(
    val modal: FreeSpaceModal?,
    val setModal: (FreeSpaceModal?) -> Unit,
    val onAction: (FreeSpaceModal) -> Unit,
    val onPickFolder: (FreeSpaceModal) -> Unit,
    val recordsTotal: Long,
    val controlEnabled: Boolean,
    val onOpenUrl: (String) -> Unit,
    val onOpenTvFolder: () -> Unit,
)

/**
 * Builds the sheet state, the action handler, the folder picker and the recordings disk total;
 * context, session, ports and the other keys used below are taken from the receiver.
 */
@Composable
private fun io.RowIo.rememberFreeSpacePlan(section: RecordingsSection): FreeSpacePlan {
    /**
     * The currently open free-space sheet, or null when no sheet is shown.
     */
    var modal by remember { mutableStateOf<FreeSpaceModal?>(null) }
    /**
     * Starts at 0 and stays there until RecordingsTotalCacheEffect reports a total through
     * updatedTotal.
     */
    var recordsTotal by remember { mutableLongStateOf(0L) }
    /**
     * Read here as well as in the screen, because the plan passes it to the total-refresh effect.
     */
    val controlEnabled = deviceCapabilities().controlEnabled
    /**
     * The keys name every input the action may depend on, so a change of section, capability or
     * any of the listed receiver members rebuilds the handler.
     */
    val onAction = remember(
        context, controlEnabled, section,
        session.sessionFlow, downloadLocation, installer, ports, powerControl, updates,
    ) { actions.freeSpaceAction() }
    // Download-LOCATION picker — the only place a row action can close the sheet
    // (and return its `true`) before its result arrives.
    val onPickFolder = downloadLocation.openLocationPicker()
    // Refresh the real «Записи» total on open + expose it to the URL-QR payload.
    RecordingsTotalCacheEffect(
        freeModal = modal,
        controlEnabled = controlEnabled,
        tsCmdBase = session.commandBaseFlow,
        tsSourcesRevision = ports.tsSourcesRevision,
        updatedTotal = { recordsTotal = it },
    )
    /**
     * The setter lambda writes the remembered modal state. openOpenTvDownloadSettings(activity) is
     * evaluated on every call rather than remembered.
     */
    return FreeSpacePlan(modal, { modal = it }, onAction, onPickFolder,
        recordsTotal, controlEnabled, openUrl, openOpenTvDownloadSettings(activity))
}

/**
 * A picker exists only when the device allows control; on other devices the result is null. The
 * Boolean returned by the picker function comes from StorageFolderPickerEffect.
 */
@Composable
private fun io.RowIo.openLocationPicker(): ((io.LocationPick) -> Boolean)? =
    if (deviceCapabilities().controlEnabled) StorageFolderPickerEffect(context) else null

/**
 * Groups the focus requesters for the content area, the rail and the rail's settings entry; each
 * one defaults to null when the caller does not supply it.
 */
data class RecordingsFocusRefs(
    val contentFocus: FocusRequester? = null,
    val railFocus: FocusRequester? = null,
    val railSettingsFocus: FocusRequester? = null,
)
