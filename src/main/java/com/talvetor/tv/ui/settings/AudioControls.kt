/*
 * Renders three audio settings rows (decoder, PCM gain, passthrough) as focusable cards and, when
 * one is clicked, opens a modal dialog that edits that setting. Changes leave through onChange as
 * a transform of SettingsState, while the gain editor keeps a local draft until OK commits it.
 * Focus is moved by two retry loops: one puts focus on the dialog's current choice when it opens,
 * the other returns focus to the originating row after close(). Each loop stops once its target
 * card reports focus. A licenses view inside the dialog replaces the editor content until it is
 * dismissed.
 */
package com.talvetor.tv.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.talvetor.tv.data.store.AudioDecoderMode
import com.talvetor.tv.data.store.AudioPassthroughMode
import com.talvetor.tv.data.store.SettingsState
import com.talvetor.tv.player.AudioDecoderSupport
import com.talvetor.tv.player.AudioOutputPolicy
import com.talvetor.tv.ui.components.FocusCard
import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl
import kotlinx.coroutines.delay

/**
 * onChange receives a function from the old SettingsState to the new one rather than a value, so
 * the caller applies it to whatever state it currently holds.
 */
@Composable
fun AudioControls(
    settings: SettingsState,
    support: AudioDecoderSupport.Availability,
    interactive: Boolean = true,
    onChange: ((SettingsState) -> SettingsState) -> Unit,
) {
    // One requester per row, in the same order as rowKeys and rows. Adding a row means extending
    // all three together, or indexing here goes out of range.
    val originRequesters = remember { List(3) { FocusRequester() } }
    // origin stores one of these keys, and indexOf maps it back to a requester. An unknown key
    // gives -1, whose lookup fails inside the runCatching below.
    val rowKeys = listOf("audio_decoder", "audio_gain_db", "audio_passthrough")
    // The editor dialog is shown only while this is non-null; closing resets it to null.
    var editingIndex by remember { mutableStateOf<Int?>(null) }
    // Key of the row that opened the editor. It is the target of the focus-return loop and the
    // only row whose focus counts as acknowledgement.
    var origin by remember { mutableStateOf("audio_decoder") }
    // Only the first composition reads settings here. Each row click resets the draft, so a
    // reopened gain editor never starts from a stale draft.
    var draftGainDb by remember { mutableIntStateOf(settings.audioGainDb) }
    // Bumped by close(). Each change restarts the focus-return effect, and 0 means no close has
    // happened yet, so the first composition does not grab focus.
    var returnEpoch by remember { mutableIntStateOf(0) }
    var rowFocusAcknowledged by remember { mutableStateOf(false) }
    var showLicenses by remember { mutableStateOf(false) }
    // Up to 6 attempts 50 ms apart, about a 300 ms window. Just after the dialog closes, the row
    // may not yet be re-enabled or attached. A requestFocus on an unattached requester throws, and
    // runCatching swallows that so the next attempt can run.
    LaunchedEffect(returnEpoch) {
        if (returnEpoch == 0) return@LaunchedEffect
        repeat(6) {
            if (rowFocusAcknowledged) return@LaunchedEffect
            runCatching { originRequesters[rowKeys.indexOf(origin)].requestFocus() }
            delay(50)
        }
    }
    // Its reason is shown under the gain and passthrough rows and at the bottom of every editor.
    val effective = AudioOutputPolicy.evaluate(settings, support.androidSoftware, support.ffmpeg)
    // The order here must match rowKeys and the 0/1/2 branches of the when inside the dialog.
    val rows = listOf(
        "Аудиодекодер" to settings.audioDecoder.title,
        "Усиление PCM" to "+${settings.audioGainDb} дБ",
        "Passthrough" to settings.audioPassthrough.title,
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are disabled while an editor is open, so they cannot be clicked behind the dialog.
        rows.forEachIndexed { index, (title, value) ->
            FocusCard(
                onClick = {
                    origin = rowKeys[index]
                    draftGainDb = GainEditorPolicy.reduce("OK", settings.audioGainDb, false).draft
                    editingIndex = index
                },
                modifier = Modifier.fillMaxWidth().focusRequester(originRequesters[index]),
                enabled = interactive && editingIndex == null,
                onFocusChanged = { focused ->
                    if (focused && editingIndex == null && origin == rowKeys[index]) rowFocusAcknowledged = true
                },
            ) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    GlText("$title · $value", style = Gl.type.title)
                    // The decoder row explains decoder availability; the other rows show the
                    // output policy's reason.
                    GlText(
                        if (index == 0) support.reason else effective.reason,
                        style = Gl.type.label,
                        color = Gl.colors.textLow,
                        maxLines = 3,
                    )
                }
            }
        }
    }
    // Everything below composes only while an editor is open; active is the row index.
    val active = editingIndex ?: return
    // Clears the editor and licenses view and resets the acknowledgement before bumping the epoch,
    // so the new return loop starts fresh.
    fun close() {
        editingIndex = null; showLicenses = false; rowFocusAcknowledged = false
        returnEpoch += 1
    }
    // Back first leaves the licenses view; a second Back closes the editor without passing the
    // draft to onChange.
    fun handleBack() {
        if (showLicenses) showLicenses = false
        else { GainEditorPolicy.reduce("BACK", draftGainDb, true); close() }
    }
    // Keyed on active, so each editor gets a fresh requester and acknowledgement flag.
    val selectedRequester = remember(active) { FocusRequester() }
    var selectedAcknowledged by remember(active) { mutableStateOf(false) }
    // Restarted when the editor or the licenses toggle changes, because the focus target differs:
    // the close card in the licenses view, otherwise the current choice.
    LaunchedEffect(active, showLicenses) {
        selectedAcknowledged = false
        repeat(6) {
            if (selectedAcknowledged) return@LaunchedEffect
            runCatching { selectedRequester.requestFocus() }
            delay(50)
        }
    }
    // Dismissal goes through handleBack, so Back leaves the licenses view before closing the
    // dialog.
    Dialog(onDismissRequest = { handleBack() }) {
        Column(
            Modifier.width(460.dp).heightIn(max = 600.dp)
                .background(Gl.colors.canvasElevated)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GlText(if (showLicenses) "FFmpeg: лицензии и исходники" else rows[active].first, style = Gl.type.title)
            if (showLicenses) {
                val context = LocalContext.current
                // Built once per context: a fixed preamble followed by five assets under
                // audio-licenses, joined with blank lines.
                val licensesText = remember(context) {
                    "FFmpeg 6.0.1 LGPL-2.1-or-later, Media3 1.11.0 Apache-2.0. Native JNI статически линкует FFmpeg. Соответствующий исходный/relink архив: media3-ffmpeg-audio-1.11.0-source-relink.zip; SHA256 a695fc0701961084f240ab6fd870602c3789741abd80d05c6a683568774a8a03. Для этой локальной кандидатной сборки публичная ссылка ещё не опубликована. Перед распространением дистрибьютор обязан предоставить архив рядом с APK, рабочую ссылку и разрешить необходимое для LGPL изменение/отладку и перепаковку.\n\n" +
                        listOf(
                            "FFmpeg-LGPL-2.1.txt",
                            "Media3-Apache-2.0.txt",
                            "NOTICE",
                            "NOTICE.toolchain",
                            "README-SOURCE-RELINK.md",
                        ).joinToString("\n\n") { name ->
                            context.assets.open("audio-licenses/$name").bufferedReader().use { it.readText() }
                        }
                }
                // Focus target of the licenses view; clicking it returns to the editor without
                // closing the dialog.
                FocusCard(
                    onClick = { showLicenses = false },
                    modifier = Modifier.focusRequester(selectedRequester),
                    onFocusChanged = { focused -> if (focused) selectedAcknowledged = true },
                ) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        GlText("Закрыть лицензии", style = Gl.type.title)
                    }
                }
                // maxLines is unbounded so the whole text shows; the column's verticalScroll makes
                // it reachable.
                GlText(licensesText, style = Gl.type.label, maxLines = Int.MAX_VALUE)
            } else when (active) {
                0 -> {
                    GlText(support.reason, style = Gl.type.label)
                    // AUTO is always allowed; the other modes are allowed unless their support
                    // flag is exactly false, so null counts as selectable. Example:
                    // androidSoftware=null and ffmpeg=false leave AUTO and SOFTWARE_MEDIACODEC
                    // enabled and FFMPEG disabled.
                    val selectableModes = remember(support) { { mode: AudioDecoderMode ->
                        mode == AudioDecoderMode.AUTO
                            || (mode == AudioDecoderMode.SOFTWARE_MEDIACODEC && support.androidSoftware != false)
                            || (mode == AudioDecoderMode.FFMPEG && support.ffmpeg != false)
                    } }
                    // A stored mode that is no longer selectable falls back to AUTO as the focus
                    // target, so focus lands on an enabled card. Example: stored FFMPEG with
                    // ffmpeg=false focuses AUTO.
                    val selectedMode = settings.audioDecoder.takeIf(selectableModes) ?: AudioDecoderMode.AUTO
                    AudioDecoderMode.entries.forEach { mode ->
                        val selectable = selectableModes(mode)
                        // Choosing a mode applies it and closes in one step; there is no draft
                        // here.
                        FocusCard(
                            onClick = { onChange { it.copy(audioDecoder = mode) }; close() },
                            enabled = selectable,
                            modifier = if (mode == selectedMode) Modifier.fillMaxWidth().focusRequester(selectedRequester) else Modifier.fillMaxWidth(),
                            onFocusChanged = { focused -> if (focused && mode == selectedMode) selectedAcknowledged = true },
                        ) {
                            GlText(
                                "${mode.title}${if (selectable) "" else " · недоступен для этой дорожки"}",
                                style = Gl.type.label,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                    // Opens the licenses view inside the same dialog; the editor index stays set.
                    FocusCard(onClick = { showLicenses = true }) {
                        GlText(
                            "Лицензии, исходники и рабочая ссылка FFmpeg",
                            modifier = Modifier.padding(12.dp),
                            style = Gl.type.title,
                        )
                    }
                }
                1 -> {
                    GlText(
                        "LEFT/RIGHT: шаг 1 дБ. OK: применить. Back: отменить. Усиление требует PCM, может обрезать пики.",
                        style = Gl.type.label,
                    )
                    // onChange runs only when reduce returns a non-null commit, but the editor
                    // closes either way.
                    val commitDraft = {
                        GainEditorPolicy.reduce("OK", draftGainDb, true).commit?.let { committed ->
                            onChange { it.copy(audioGainDb = committed) }
                        }
                        close()
                    }
                    // LEFT/RIGHT adjust the draft gain while the editor is focused.
                    val gainKeyHandler = remember {
                        { event: KeyEvent ->
                            if (event.type != KeyEventType.KeyDown) {
                                false
                            } else when (event.key) {
                                Key.DirectionLeft -> {
                                    draftGainDb = GainEditorPolicy.reduce("LEFT", draftGainDb, true).draft
                                    true
                                }
                                Key.DirectionRight -> {
                                    draftGainDb = GainEditorPolicy.reduce("RIGHT", draftGainDb, true).draft
                                    true
                                }
                                else -> false
                            }
                        }
                    }
                    // OK commits the draft; the key handler is attached to this same card, so the
                    // gain can only be adjusted while it has focus.
                    FocusCard(
                        onClick = commitDraft,
                        modifier = Modifier.fillMaxWidth().focusRequester(selectedRequester).onPreviewKeyEvent(gainKeyHandler),
                        onFocusChanged = { focused -> if (focused) selectedAcknowledged = true },
                    ) {
                        // Recomposes on every step, showing the draft rather than the stored gain.
                        GlText(
                            "+$draftGainDb дБ · OK применить",
                            modifier = Modifier.padding(12.dp),
                            style = Gl.type.title,
                        )
                    }
                }
                2 -> {
                    // Initial focus goes to the stored passthrough mode; choosing one applies it
                    // and closes.
                    AudioPassthroughMode.entries.forEach { mode ->
                        FocusCard(
                            onClick = { onChange { it.copy(audioPassthrough = mode) }; close() },
                            modifier = if (mode == settings.audioPassthrough) Modifier.fillMaxWidth().focusRequester(selectedRequester) else Modifier.fillMaxWidth(),
                            onFocusChanged = { focused -> if (focused && mode == settings.audioPassthrough) selectedAcknowledged = true },
                        ) {
                            GlText(mode.title, modifier = Modifier.padding(12.dp), style = Gl.type.label)
                        }
                    }
                }
            }
            // The policy reason shows under every editor but is hidden while the licenses view is
            // open.
            if (!showLicenses) GlText(effective.reason, style = Gl.type.label, color = Gl.colors.textLow)
        }
    }
}
