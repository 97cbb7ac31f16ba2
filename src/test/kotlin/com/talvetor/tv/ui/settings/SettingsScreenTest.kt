/*
 * Robolectric tests that drive the settings screen the way a remote would, through the UiBox rule,
 * and then check stored settings, dialogs, server requests and started activities. Each test
 * starts the app and opens the settings page from the rail. It reaches a row by moving focus until
 * the focused text matches, then presses OK. Keys for a dialog are sent to that dialog's own
 * dispatchKeyEvent rather than the activity. Results are awaited with box.expect. The settings
 * store, the playlists, the parental policy and the test server belong to the shared app container
 * and the rule, and the tests read them directly.
 */
package com.talvetor.tv.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.store.Settings
import com.talvetor.tv.ui.Screen
import com.talvetor.tv.ui.UiBox
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** The settings screen reached by the rail and driven by keys, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val box = UiBox()
    /**
     * Read through a getter on each use, so every call goes to the rule's current remote.
     */
    private val remote get() = box.remote
    /**
     * Read afresh on every use, so assertions see the value stored after the last key press.
     */
    private val settings get() = app.container.settings.value

    /** Starts the app and opens Настройки from the rail: its first row takes focus. */
    private fun openSettings() {
        box.start()
        box.rail("Настройки")
        box.expect { remote.focused() == "Плейлисты" }
    }

    /** Moves (from the rail into the page, then down or up) to the row saying [text] and presses OK on it. */
    private fun choose(text: String, max: Int = 60, key: String = "DPAD_DOWN") {
        // Focus on a rail item means the page has not been entered yet, so RIGHT steps into it
        // first. If moveTo reports failure, the test fails with the text that is focused at that
        // point.
        if (box.railItem() != null) remote.press("DPAD_RIGHT")
        assertTrue("no row $text: ${remote.focused()}", box.moveTo(key, text, max = max))
        remote.press("DPAD_CENTER")
    }

    /** Presses OK on the keyboard key [label]: down to the control row, then along it. */
    private fun key(label: String) {
        // The result is not asserted; if the control row is never reached, the assertion on the
        // next line fails instead.
        box.moveTo("DPAD_DOWN", "ABC", "abc", "Пробел", "Стереть", "Очистить", "Вставить", "Готово", max = 10)
        assertTrue("no key $label: ${remote.focused()}", box.moveTo("DPAD_RIGHT", label))
        remote.press("DPAD_CENTER")
    }

    /**
     * Dialogs that were shown earlier and have since closed are skipped; null when no dialog is
     * open.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    @Test
    fun simpleSettingIsToggledAndStored() {
        openSettings()
        assertTrue(settings.showClock)
        choose("Часы на экране")
        // A row's focused text carries its value, so the toggle shows up as "Выкл" after the
        // label.
        box.expect { remote.focused() == "Часы на экране Выкл" }
        assertFalse(settings.showClock)
        // A fresh Settings(app) reads the stored value, which proves the change was saved and not
        // only held in memory.
        assertFalse(Settings(app).value.showClock)

        // BACK from the root leaves for Home (no channels here), with focus on its rail button.
        remote.press("BACK")
        box.expect { box.vm.screen.value == Screen.Home && box.railItem() == "Каналы" }
    }

    @Test
    fun backReturnsToTheOpeningRowAndTheGuideRowShowsItsImport() {
        box.publish()
        openSettings()
        choose("PIN и категории")
        box.expect { remote.focused()?.startsWith("Сменить PIN") == true }
        remote.press("BACK")
        // Focus comes back to the row that opened the submenu, not to the page's first row.
        box.expect { remote.focused() == "PIN и категории" }

        // The guide the playlist names is served: its import's counts stand as the row's value.
        choose("Обновить телепрограмму", key = "DPAD_UP")
        // The longer wait covers the guide import from the test server; the row then shows 1
        // channel and 2 programmes.
        box.expect(10_000) { remote.focused()?.startsWith("Обновить телепрограмму Каналов: 1 · передач: 2 · ") == true }
    }

    @Test
    fun playlistUrlIsAddedAfterTheTerms() {
        val url = box.server.url("/new.m3u").toString()
        // The "Вставить" key pastes from this clip, so the field receives the server URL.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("url", url))
        openSettings()
        choose("Плейлисты", max = 8, key = "DPAD_UP")
        box.expect { remote.focused()?.startsWith("Добавить ссылку") == true }
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Новый плейлист") }
        key("Вставить")
        key("Готово")

        // Not yet accepted: the terms come first, and Continue waits for the tick.
        box.expect { remote.shows("Я понимаю и принимаю") }
        val terms = shownDialog()!!
        // The terms dialog is a window of its own, so its keys are dispatched straight into it.
        fun press(key: String) = remote.press(key, into = terms::dispatchKeyEvent)
        press("DPAD_DOWN")
        assertTrue(remote.focused()!!.startsWith("☐ Я понимаю"))
        // Unticked, Continue takes no focus: DOWN passes it by.
        press("DPAD_DOWN")
        assertEquals("Отмена", remote.focused())
        press("DPAD_UP")
        press("DPAD_DOWN")
        assertTrue(remote.focused()!!.startsWith("☐ Я понимаю"))
        press("DPAD_CENTER")
        box.expect { remote.shows("☑ Я понимаю") }
        press("DPAD_DOWN")
        // Once ticked, Продолжить can take focus; if DOWN lands on Отмена, one step LEFT is
        // expected to reach it.
        if (remote.focused() == "Отмена") press("DPAD_LEFT")
        assertEquals("Продолжить", remote.focused())
        press("DPAD_CENTER")
        box.expect { box.vm.playlists.value.any { it.url == url } && remote.shows("Добавить ссылку") }
        // Accepting the terms is stored as well as letting the playlist be added.
        assertTrue(app.container.settings.externalSourcesAccepted())
    }

    @Test
    fun epgSourceIsChosenAndLoaded() {
        val guide = box.server.url("/guide.xml").toString()
        app.container.settings.update { it.copy(userEpgUrls = listOf(guide)) }
        // The playlist names a guide of its own (missing here); the chosen one replaces it.
        runBlocking {
            // Accepted up front so the playlist can be restored and published without the terms
            // dialog.
            app.container.settings.acceptExternalSources(true)
            app.container.playlists.restorePlaylist(Playlist("pl1", "Мой", box.server.url("/pl1.m3u").toString()))
            // The playlist's own guide is own.xml, which the server does not serve. The test
            // expects the chosen source to be used instead.
            app.container.playlists.publishParsed("pl1", box.channels, epgUrls = listOf(box.server.url("/own.xml").toString()))
        }
        openSettings()
        choose("Источник телепрограммы")
        box.expect { remote.shows("Источники EPG") && remote.shows("Источник 1") }
        choose("Источник 1", max = 4)
        box.expect { settings.epgUseCustom && settings.epgUrl == guide && remote.shows("✓ Источник 1") }
        var asked = false
        // Each poll drains the requests already recorded without waiting (timeout 0). Because
        // `asked` persists across polls, a /guide.xml request drained in an earlier poll still
        // counts.
        box.expect { generateSequence { box.server.takeRequest(0, TimeUnit.SECONDS) }.forEach { asked = asked || it.path == "/guide.xml" }; asked }
    }

    @Test
    fun pinIsChanged() {
        fun pin(digits: String) {
            box.expect { pinDialog() != null }
            val dialog = pinDialog()!!
            digits.forEach { remote.press(it.toString(), into = dialog::dispatchKeyEvent) }
            // Exactly one view reading OK must exist in the dialog; single() fails otherwise.
            val ok = ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, "OK", View.FIND_VIEWS_WITH_TEXT) }.single()
            // OK is given focus explicitly, so DPAD_CENTER then presses it.
            assertTrue(ok.requestFocus())
            remote.press("DPAD_CENTER", into = dialog::dispatchKeyEvent)
        }
        openSettings()
        choose("PIN и категории")
        box.expect { remote.shows("Сменить PIN") }
        choose("Сменить PIN", max = 4)
        // 6969 is entered as the current PIN, then 1234 is entered twice as the new PIN and its
        // repeat.
        pin("6969")
        pin("1234")
        pin("1234")
        box.expect { pinDialog() == null }
        val policy = app.container.parental.policy
        // The new PIN must verify and the old one must no longer verify.
        assertTrue(policy.verify("1234") && !policy.verify("6969"))
    }

    @Test
    fun qrInputFillsTheFieldFromAPhone() {
        openSettings()
        choose("Плейлисты", max = 8, key = "DPAD_UP")
        box.expect { remote.focused()?.startsWith("Добавить ссылку") == true }
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Новый плейлист") }
        // The QR control is sought above the field first, then to its right, at most three steps
        // each way.
        assertTrue(box.moveTo("DPAD_UP", "QR", max = 3) || box.moveTo("DPAD_RIGHT", "QR", max = 3))
        remote.press("DPAD_CENTER")

        // The dialog names the address the QR code holds; a phone posts the text there.
        box.expect { shownDialog() is AlertDialog }
        val dialog = shownDialog() as AlertDialog
        val address = Regex("http://\\S+/").find(shadowOf(dialog).message)!!.value
        val sent = "http://10.0.0.7/tv.m3u"
        // The text is posted with a space on each side, and the field is then expected to show the
        // bare address.
        OkHttpClient().newCall(Request.Builder().url(address).post(FormBody.Builder().add("text", " $sent ").build()).build())
            .execute().use { assertTrue(it.isSuccessful) }
        box.expect { !dialog.isShowing && remote.shows(sent) }
    }

    @Test
    fun backupIsSavedToADocumentAndRestored() {
        // The picked document: what the export writes is what the restore reads.
        var document = ByteArray(0)
        val uri = Uri.parse("content://com.example.documents/box.glbackup")
        app.container.settings.update { it.copy(mergeDuplicates = false) }
        openSettings()
        // Both resolvers get the suppliers, so the URI resolves whichever context opens it.
        for (resolver in listOf(app.contentResolver, remote.activity.contentResolver).map { shadowOf(it) }) {
            // Closing the stream captures its bytes as the document, so a later restore reads the
            // last export.
            resolver.registerOutputStreamSupplier(uri) { object : ByteArrayOutputStream() { override fun close() { document = toByteArray() } } }
            resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(document) }
        }
        fun pick(row: String, action: String) {
            choose(row)
            val started = shadowOf(remote.activity).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            // The picker's result is delivered with the registered URI, as if a document had been
            // chosen.
            shadowOf(remote.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("Сохранить копию в файл", Intent.ACTION_CREATE_DOCUMENT)
        box.expect { ShadowToast.getTextOfLatestToast() == "Копия этой приставки сохранена и проверена" }
        // The value is flipped after the export. The restore passes only if it brings back the
        // exported false.
        app.container.settings.update { it.copy(mergeDuplicates = true) }
        pick("Восстановить из файла", Intent.ACTION_OPEN_DOCUMENT)
        box.expect(10_000) { !settings.mergeDuplicates }
    }

    @Test
    fun aceEnginePortIsEdited() {
        openSettings()
        choose("Порт движка")
        box.expect { remote.shows("Порт HTTP API движка Ace Stream") && remote.shows("6878") }
        key("Стереть")
        key("Готово")
        // Стереть removes the last digit, so the default 6878 becomes 687, which is stored once
        // Готово returns to the engine page.
        box.expect { settings.aceExternalPort == 687 && remote.shows("Движок Ace Stream") }
    }

    /**
     * Among open dialogs, the PIN dialog is the last one whose window carries FLAG_SECURE.
     */
    private fun pinDialog(): Dialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && it.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
}
