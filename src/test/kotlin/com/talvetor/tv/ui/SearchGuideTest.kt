package com.talvetor.tv.ui

import com.talvetor.tv.data.HOUR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

private val DAY_BUTTONS = arrayOf("Пред. день", "Сейчас", "След. день")

/** Search by name with the TV keyboard, the guide by day, opening a programme. */
@RunWith(RobolectricTestRunner::class)
class SearchGuideTest {
    @get:Rule val box = UiBox()
    private val remote get() = box.remote

    @Before
    fun home() {
        box.publish()
        box.start()
        // The guide from the playlist's header has been read: the row shows the programme on air.
        box.expect { remote.focused()?.contains("Первый Фильм") == true }
    }

    @Test
    fun searchByNameWithTheTvKeyboard() {
        box.rail("Поиск")
        box.expect { remote.focused() == "А" }
        assertTrue(remote.shows("Наберите хотя бы два символа, чтобы начать поиск"))
        // Type "СП" on the key grid: С is row 2, column 8; П two keys left of it.
        remote.press("DPAD_DOWN")
        repeat(7) { remote.press("DPAD_RIGHT") }
        assertEquals("С", remote.focused())
        remote.press("DPAD_CENTER")
        remote.press("DPAD_LEFT")
        remote.press("DPAD_LEFT")
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Найдено: 1") }
        assertEquals("СП" to listOf("Спорт"), box.vm.searchText.value to box.vm.searchResults.value.map { it.name })

        // BACK erases the last letter while there is one (it does not leave the screen).
        remote.press("BACK")
        box.expect { box.vm.searchText.value == "С" && remote.shows("Наберите хотя бы два символа") }
        assertEquals(Screen.Search, box.vm.screen.value)
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Найдено: 1") }

        // RIGHT off the keyboard reaches the results; OK opens the channel.
        box.go("DPAD_RIGHT", "Спорт")
        remote.press("DPAD_CENTER")
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "c2" }
    }

    @Test
    fun guideByDayOpensProgrammes() {
        box.rail("Телепрограмма")
        // Today's grid (it takes focus once loaded, unless a reload takes it away: then RIGHT from the rail).
        box.expect(8_000) { remote.shows("Фильм") && !remote.shows("Загрузка телепрограммы") }
        if (box.railItem() != null) remote.press("DPAD_RIGHT")
        box.go("DPAD_DOWN", "Фильм", "Нет данных", max = 2)
        val now = System.currentTimeMillis()
        assertTrue(remote.shows("${formatWeekday(now)}, ${formatDay(now)}"))
        assertFalse(remote.shows("Новости дня"))

        // The next day: tomorrow's programme; a future one opens the schedule dialog.
        box.go("DPAD_UP", *DAY_BUTTONS, max = 3)
        box.go("DPAD_RIGHT", "След. день", max = 3)
        remote.press("DPAD_CENTER")
        val tomorrow = now + 24 * HOUR
        box.expect { remote.shows("${formatWeekday(tomorrow)}, ${formatDay(tomorrow)}") && remote.shows("Новости дня") }
        box.go("DPAD_DOWN", "Новости дня", "Нет данных", max = 3)
        box.go("DPAD_UP", "Новости дня", max = 1)
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Запланировать передачу") && remote.shows("Первый · Новости дня") }
        assertFalse(box.vm.fullscreen.value)
        // Close has the focus, so OK on the remote only closes the dialog.
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
        remote.press("DPAD_CENTER", into = dialog::dispatchKeyEvent)
        box.expect { !remote.shows("Запланировать передачу") }
        assertTrue(box.vm.container.schedules.plans.value.isEmpty())

        // Back to today: the programme on air (no catch-up) opens the channel live.
        box.go("DPAD_UP", *DAY_BUTTONS, max = 3)
        box.go(if ("Пред. день" in remote.focused()!!) "DPAD_RIGHT" else "DPAD_LEFT", "Сейчас", max = 2)
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Фильм") }
        box.go("DPAD_DOWN", "Фильм", "Нет данных", max = 3)
        box.go("DPAD_UP", "Фильм", max = 1)
        remote.press("DPAD_CENTER")
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "c1" }
    }
}
