package com.talvetor.tv.ui

import android.app.Dialog
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.talvetor.tv.data.app
import com.talvetor.tv.data.channel
import com.talvetor.tv.data.publishParsed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The rail and BACK, channel tabs and list, the preview, fullscreen, channel and group actions, the PIN. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val box = UiBox()
    private val remote get() = box.remote

    @Before
    fun home() {
        box.publish()
        box.start()
        // When the channels arrive after Home's first frame the rail keeps focus: RIGHT enters the list.
        box.expect { remote.shows("Первый") }
        box.moveTo("DPAD_RIGHT", "Первый", max = 2)
        box.expect { remote.focused()?.contains("Первый") == true }
    }

    /** The PIN dialog: a platform dialog (kept out of screenshots) beside the Compose window. */
    private fun pinDialog(): Dialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && it.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }

    /** Types [digits] on the remote into the PIN dialog, moves to its OK key and presses it. */
    private fun pin(digits: String) {
        val dialog = pinDialog() ?: error("no PIN dialog")
        digits.forEach { remote.press(it.toString(), into = dialog::dispatchKeyEvent) }
        val ok = ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, "OK", View.FIND_VIEWS_WITH_TEXT) }.single()
        assertTrue(ok.requestFocus())
        remote.press("DPAD_CENTER", into = dialog::dispatchKeyEvent)
    }

    @Test
    fun railMovesBetweenScreensAndBackTwiceExits() {
        // RIGHT from a row goes toward the preview and LEFT comes back to the row.
        remote.press("DPAD_RIGHT")
        remote.press("DPAD_LEFT")
        assertTrue(remote.focused()!!.contains("Первый"))
        // LEFT from the list reaches the rail's current item; the rail keeps vertical moves and LEFT inside.
        remote.press("DPAD_LEFT")
        assertEquals("Каналы", box.railItem())
        remote.press("DPAD_UP")
        remote.press("DPAD_LEFT")
        assertEquals("Каналы", box.railItem())
        box.rail("Поиск")
        box.expect { box.vm.screen.value == Screen.Search && remote.shows("Поиск канала") }
        box.rail("Записи и планы")
        box.expect { remote.shows("Записей пока нет") }

        // BACK on another screen leads Home; on Home the first shows the hint, which lapses after 3 s.
        remote.press("BACK")
        assertEquals(Screen.Home, box.vm.screen.value)
        remote.press("BACK")
        assertTrue(remote.shows("Нажмите НАЗАД ещё раз, чтобы выйти") && remote.shows("Закрыть приложение") && remote.shows("Написать автору"))
        remote.step(3_100)
        assertFalse(remote.shows("Нажмите НАЗАД ещё раз"))
        remote.press("BACK")
        assertFalse(remote.activity.isFinishing)
        remote.press("BACK")
        assertTrue(remote.activity.isFinishing)
    }

    @Test
    fun previewFollowsTheFocusedChannel() {
        // After the preview delay the channel focused plays muted beside the list, with its now and next.
        remote.press("DPAD_DOWN")
        box.expect { box.vm.playerState.value.channelId == "c2" && remote.shows("Телепрограмма не загружена") }
        assertEquals(0f, box.vm.player.player.volume)
        remote.press("DPAD_UP")
        box.expect { box.vm.playerState.value.channelId == "c1" && remote.shows("осталось") && remote.shows("→ 10:00 Новости дня") }
        assertFalse(box.vm.fullscreen.value)
    }

    @Test
    fun tabsFilterTheListAndTheViewSwitches() {
        // UP from the first row reaches the selected tab; a group tab shows only its channels.
        remote.press("DPAD_UP")
        assertTrue(remote.focused()!!.contains("Все каналы"))
        box.go("DPAD_RIGHT", "Спорт")
        remote.press("DPAD_CENTER")
        box.expect { box.vm.home.value.channels.map { it.name } == listOf("Спорт") }
        assertFalse(remote.shows("Первый"))

        // The 18+ tab is locked: a wrong PIN keeps it shut and says so, the right one opens it.
        box.go("DPAD_RIGHT", "18+")
        remote.press("DPAD_CENTER")
        box.expect { pinDialog() != null }
        pin("1111")
        box.expect { box.vm.pinPrompt.value?.error != null }
        assertEquals("Спорт", box.vm.home.value.selectedTab)
        pin("6969")
        box.expect { box.vm.home.value.selectedTab == "18+" && remote.shows("Ночной") }
        assertTrue(pinDialog() == null)

        // "Переместить" carries the tab: LEFT moves it one place, OK puts it down.
        remote.press("DPAD_CENTER", hold = true)
        box.expect(500) { remote.shows("Снять PIN-защиту") }
        box.go("DPAD_DOWN", "Переместить", max = 2)
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Перемещение категории") }
        remote.press("DPAD_LEFT")
        remote.press("DPAD_CENTER")
        box.expect { box.vm.tabs.value.map { it.id } == listOf("__all__", "Эфир", "18+", "Спорт") && !remote.shows("Перемещение категории") }

        // The view chip above switches list and grid.
        box.go("DPAD_UP", "Вид: список", max = 2)
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Вид: сетка") && box.vm.settings.value.channelGrid }
        assertTrue(remote.shows("Ночной"))
    }

    /** Whether the preview's video surface is in the window. */
    private fun videoShown(): Boolean {
        fun View.holds(): Boolean = this is SurfaceView || this is ViewGroup && (0 until childCount).any { getChildAt(it).holds() }
        return remote.activity.window.decorView.holds()
    }

    @Test
    fun gridKeepsTheFocusedTileAndItsPreviewWhenTheChannelsChange() {
        // The grid takes focus on its first tile; RIGHT moves it, and the preview plays in that tile.
        box.vm.updateSettings { it.copy(channelGrid = true) }
        box.expect { remote.shows("Вид: сетка") && remote.focused()?.contains("Первый") == true }
        remote.press("DPAD_RIGHT")
        box.expect { remote.focused()?.contains("Спорт") == true && videoShown() }

        // A channel arrives: focus stays on its tile, and so does the preview.
        runBlocking { app.container.playlists.publishParsed("pl1", box.channels + channel("c4", "Новый")) }
        box.expect { box.vm.home.value.channels.any { it.id == "c4" } }
        remote.step(500)
        assertTrue(remote.focused()!!.contains("Спорт"))
        assertTrue(videoShown())
    }

    @Test
    fun groupIsRenamedOnTheOverlayKeyboard() {
        remote.press("DPAD_UP")
        box.go("DPAD_RIGHT", "Спорт")
        remote.press("DPAD_CENTER", hold = true)
        box.go("DPAD_DOWN", "Переименовать", max = 2)
        remote.press("DPAD_CENTER")
        // The overlay's keyboard starts on its first letter: OK types it after the name, "Готово" saves.
        box.expect { remote.shows("Переименовать категорию") && remote.focused()?.length == 1 }
        val name = "Спорт" + remote.focused()
        remote.press("DPAD_CENTER")
        box.go("DPAD_DOWN", "ABC", "abc", "Пробел", max = 10)
        box.go("DPAD_RIGHT", "Готово")
        remote.press("DPAD_CENTER")
        box.expect { !remote.shows("Переименовать категорию") && box.vm.tabs.value.any { it.title == name } }
        assertTrue(remote.shows(name))
    }

    @Test
    fun channelActionsAndFullscreenBehindAProtectedGroup() {
        // Holding OK on a row opens its actions; the hold itself chooses nothing.
        remote.press("DPAD_CENTER", hold = true)
        box.expect(500) { remote.shows("В избранное") && remote.shows("Отключить канал") }
        assertTrue(remote.focused()!!.contains("В избранное"))
        remote.press("DPAD_CENTER")
        box.expect { box.vm.tabs.value.any { it.id == "__fav__" } && !remote.shows("Отключить канал") }
        // MENU opens them too, now offering the way back; BACK closes them unchanged.
        remote.press("MENU")
        box.expect(500) { remote.shows("Убрать из избранного") }
        remote.press("BACK")
        assertFalse(remote.shows("Убрать из избранного"))
        assertEquals(Screen.Home, box.vm.screen.value)

        // Hiding moves the channel to "Отключенные".
        remote.press("DPAD_DOWN")
        assertTrue(remote.focused()!!.contains("Спорт"))
        remote.press("MENU")
        box.expect(500) { remote.focused() == "В избранное" }
        remote.press("DPAD_DOWN")
        assertTrue(remote.focused()!!.startsWith("Отключить канал"))
        remote.press("DPAD_CENTER")
        box.expect { box.vm.home.value.channels.map { it.name } == listOf("Первый") }
        assertTrue(box.vm.tabs.value.any { it.id == "__hidden__" && it.count == 1 })
        app.container.settings.update { it.copy(hiddenChannels = emptySet()) }

        // Group actions on "Спорт": protect it with the PIN.
        box.expect { box.vm.home.value.channels.size == 2 }
        remote.press("DPAD_UP")
        box.go("DPAD_RIGHT", "Спорт")
        remote.press("DPAD_CENTER", hold = true)
        assertTrue(remote.shows("Защитить категорию PIN-кодом") && remote.shows("Переименовать") && remote.shows("Переместить"))
        remote.press("DPAD_CENTER")
        box.expect { pinDialog() != null }
        pin("6969")
        box.expect { box.vm.groupProtected("Спорт") && pinDialog() == null }

        // Opening a channel of the protected group asks for the PIN first, then plays it fullscreen.
        box.go("DPAD_LEFT", "Все каналы")
        remote.press("DPAD_DOWN")
        box.go("DPAD_DOWN", "Спорт", max = 2)
        remote.press("DPAD_CENTER")
        box.expect { pinDialog() != null }
        assertFalse(box.vm.fullscreen.value)
        pin("6969")
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "c2" }
        assertEquals("c2", app.container.settings.value.lastChannelId)
        remote.press("BACK")
        box.expect { !box.vm.fullscreen.value }
    }
}
