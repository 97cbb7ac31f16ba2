package com.talvetor.tv.data.record

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import com.talvetor.tv.MainActivity
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Programme
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Plans, their alarms, the receiver and the service, through the ScheduledRecordings AppContainer builds. */
@RunWith(RobolectricTestRunner::class)
class ScheduledRecordingsTest {
    private val server = MockWebServer().hls()
    private val schedules get() = app.container.schedules
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After fun shutdown() { app.container.recordings.stop(); server.shutdown() }

    /** The alarm set for [action] and [data] (`gl-record://plan/<id>` or `gl-wake://plan/<id>`). */
    private fun alarm(action: String, data: String) = alarms.scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.let { sent -> sent.action == action && sent.dataString == data }
    }

    /** Lets the clock reach [at] and delivers the alarm as the system would. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm, at: Long) {
        waitFor { System.currentTimeMillis() >= at }
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun plannedProgrammeIsRecordedWhenItsAlarmFires() = runBlocking {
        freeSpace(1024)
        // The user allows exact alarms (Android 12+ asks for it; without it the plan fails at its start).
        assertFalse(schedules.permitted())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val channel = server.userChannel()
        val now = System.currentTimeMillis()
        val answer = schedules.add(channel, Programme("ch1", now + 300, now + 2_500, "Фильм"))
        assertTrue(answer, answer.startsWith("Запланировано."))
        val plan = schedules.plans.value.single()
        val alarm = alarm(ScheduledRecordings.ACTION_RECORD, "gl-record://plan/${plan.id}")!!
        assertEquals(plan.start, alarm.triggerAtMs)

        // The receiver starts the recording service for the plan; the service starts the recording
        // and stays until the plan has run.
        fire(alarm, plan.start)
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, started.component?.className)
        val service = shadowOf(Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1).get())
        assertFalse(service.isStoppedBySelf)
        val recordings = app.container.recordings
        waitFor(state = { schedules.plans.value to recordings.state.value }) {
            schedules.plans.value.single().status == "RUNNING" && recordings.state.value is RecorderState.Active
        }
        assertEquals("Фильм", (recordings.state.value as RecorderState.Active).recording.title)
        assertFalse(service.isStoppedBySelf)

        // It runs until the programme's stop and the plan ends complete.
        waitFor { schedules.plans.value.single().status != "RUNNING" }
        assertEquals("COMPLETE", schedules.plans.value.single().let { "${it.status}${it.reason}" })
        assertEquals(RecordingStatus.COMPLETE, recordings.library.value.single().status)
        waitFor { service.isStoppedBySelf }
    }

    @Test
    fun wakePlanHandsItsChannelToTheApp() = runBlocking {
        val channel = server.userChannel()
        val start = System.currentTimeMillis() + 300
        assertTrue(schedules.addWake(channel, start).startsWith("Запланировано."))
        val plan = schedules.wakePlans.value.single()
        val alarm = alarm(ScheduledRecordings.ACTION_WAKE, "gl-wake://plan/${plan.id}")!!

        // At its time the receiver opens MainActivity with the plan's link and arms the claim check.
        fire(alarm, start)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(ScheduledRecordings.ACTION_WAKE to "gl-wake://plan/${plan.id}", open.action to open.dataString)
        assertEquals("READY", schedules.wakePlans.value.single().status)
        assertTrue(alarm(ScheduledRecordings.ACTION_WAKE_CHECK, "gl-wake://plan/${plan.id}") != null)

        // The app's side (MainViewModel.openWake): claim, then take the channel; the plan completes once.
        assertTrue(schedules.claimWake(plan.id))
        assertEquals(channel, schedules.consumeWake(plan.id))
        assertEquals("COMPLETE", schedules.wakePlans.value.single().status)
        assertNull(alarm(ScheduledRecordings.ACTION_WAKE_CHECK, "gl-wake://plan/${plan.id}"))
    }

    @Test
    fun plansFollowTheScheduleRules() = runBlocking {
        val channel = server.userChannel()
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        fun programme(start: Long, stop: Long) = Programme("ch1", start, stop, "П")
        assertTrue(schedules.add(channel, programme(now + hour, now + 2 * hour)).startsWith("Запланировано."))
        // Overlaps are refused; a programme starting at another's stop is not an overlap.
        assertEquals("На это время уже назначена запись", schedules.add(channel, programme(now + 90 * 60_000, now + 3 * hour)))
        assertTrue(schedules.add(channel, programme(now + 2 * hour, now + 3 * hour)).startsWith("Запланировано."))
        assertEquals("Можно запланировать только будущую передачу", schedules.add(channel, programme(now - hour, now + hour)))
        assertEquals("Длина записи должна быть от секунды до 6 часов", schedules.add(channel, programme(now + 4 * hour, now + 11 * hour)))

        // A cancelled plan loses its alarm and frees its time; history is deleted, a pending plan is not.
        val (first, second) = schedules.plans.value
        schedules.cancel(first.id)
        assertEquals("CANCELLED", schedules.plans.value.first { it.id == first.id }.status)
        assertNull(alarm(ScheduledRecordings.ACTION_RECORD, "gl-record://plan/${first.id}"))
        assertTrue(schedules.add(channel, programme(now + hour, now + 2 * hour)).startsWith("Запланировано."))
        assertEquals(false, schedules.deleteHistory(second.id))
        assertEquals(true, schedules.deleteHistory(first.id))

        // A start more than a minute late is missed; without the exact-alarm permission the plan fails.
        assertEquals("MISSED", SchedulePolicy.trigger("PENDING", 0, hour, 60_001, permission = true))
        assertEquals("FAILED", SchedulePolicy.trigger("PENDING", 0, hour, 60_000, permission = false))

        // Boot: the alarms are gone and the receiver sets those of the stored plans again.
        val manager = app.getSystemService(AlarmManager::class.java)!!
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, ScheduledRecordingReceiver::class.java))
        waitFor { schedules.plans.value.filter { it.status == "PENDING" }.all { alarm(ScheduledRecordings.ACTION_RECORD, "gl-record://plan/${it.id}") != null } }
    }
}
