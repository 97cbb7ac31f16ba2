package com.talvetor.tv.ui

import com.talvetor.tv.data.HOUR
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.record.Recording
import com.talvetor.tv.data.record.RecordingContainer
import com.talvetor.tv.data.record.RecordingStatus
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The recordings screen lists the library, the recording plans and the wake plans, and acts on them. */
@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    @get:Rule val box = UiBox()
    private val remote get() = box.remote

    @Test
    fun listsPlayAndRemove() {
        // A finished recording left by an earlier session, in the store's own form.
        val file = File(app.filesDir, "recordings/r1.ts").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val recording = Recording(
            "r1", "c1", "Первый", "Утренний эфир", box.now - 2 * HOUR, 1_800_000, file.absolutePath,
            RecordingContainer.MPEG_TS, file.length(), RecordingStatus.COMPLETE, null, listOf("Эфир"),
        )
        app.getSharedPreferences("greenline_recordings", 0).edit().putString("items", JSONArray().put(recording.toJson()).toString()).commit()
        box.publish()
        val first = box.channels[0]
        val schedules = app.container.schedules
        runBlocking {
            assertTrue(schedules.add(first, Programme("c1", box.tomorrow, box.tomorrow + HOUR, "Новости дня")).startsWith("Запланировано."))
            assertTrue(schedules.addWake(first, box.tomorrow + 2 * HOUR).startsWith("Запланировано."))
        }
        box.start()
        box.expect { remote.focused()?.contains("Первый") == true }

        box.rail("Записи и планы")
        box.expect { remote.shows("Сохранённые записи") }
        listOf("1 запись · удержите ОК — удалить запись", "Отложенные записи", "Новости дня", "Утренний эфир", "Пробуждения", "Включить канал · Первый")
            .forEach { assertTrue(it, remote.shows(it)) }

        // OK on the recording plays it fullscreen as its rec: channel and keeps the last live channel.
        box.go("DPAD_DOWN", "Утренний эфир")
        remote.press("DPAD_CENTER")
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "rec:r1" }
        assertEquals("", app.container.settings.value.lastChannelId)
        remote.press("BACK")
        box.expect { !box.vm.fullscreen.value && remote.shows("Утренний эфир") }

        // Holding OK offers the actions; "Удалить" deletes the entry and its file.
        box.go("DPAD_DOWN", "Утренний эфир")
        remote.press("DPAD_CENTER", hold = true)
        box.expect { remote.shows("Действия с записью") }
        assertTrue(remote.focused()!!.contains("Отмена"))
        box.go("DPAD_DOWN", "Удалить")
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Запись удалена") && app.container.recordings.library.value.isEmpty() }
        assertFalse(file.exists())

        // OK on the plan asks first, then removes it; OK on the wake plan cancels it.
        box.go("DPAD_UP", "Новости дня")
        remote.press("DPAD_CENTER")
        box.go("DPAD_DOWN", "Удалить")
        remote.press("DPAD_CENTER")
        box.expect { schedules.plans.value.isEmpty() }
        box.go("DPAD_DOWN", "Включить канал")
        remote.press("DPAD_CENTER")
        box.expect { remote.shows("Пробуждение отменено") }
        assertEquals("CANCELLED", schedules.wakePlans.value.single().status)
    }
}
