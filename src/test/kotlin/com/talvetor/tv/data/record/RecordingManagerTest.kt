/*
 * Drives the RecordingManager from the app container against the local HLS server, with one
 * scenario per test. Each test sets the free space that StatFs reports, installs a user channel
 * and starts a live or archive recording. It then waits on recordings.state for Finished and
 * checks the file bytes, status and stop reason. Every segment is its number repeated, so expected
 * file contents are rebuilt from segment numbers. Teardown stops any recording before shutting the
 * server down.
 */
package com.talvetor.tv.data.record

import android.net.Uri
import com.talvetor.tv.data.app
import com.talvetor.tv.data.model.Drm
import com.talvetor.tv.data.model.Programme
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** Recording, playing and deleting through the RecordingManager AppContainer builds, and the admission and limit rules. */
@RunWith(RobolectricTestRunner::class)
class RecordingManagerTest {
    private val server = MockWebServer().hls()
    /**
     * A getter, so every use reads the container's current manager.
     */
    private val recordings get() = app.container.recordings

    /**
     * Stopping first keeps an unfinished recording from outliving the test.
     */
    @After fun shutdown() { recordings.stop(); server.shutdown() }

    /**
     * Waits up to 10 s for Finished, then returns that state's recording.
     */
    private fun finished(): Recording {
        waitFor { recordings.state.value is RecorderState.Finished }
        return (recordings.state.value as RecorderState.Finished).recording
    }

    /**
     * The cast makes a Started result fail the test instead of yielding a reason.
     */
    private fun rejection(result: StartResult) = (result as StartResult.Rejected).reason

    /**
     * Waits until the active recording reaches the given size. Any state other than Active counts
     * as 0 bytes.
     */
    private fun written(bytes: Long) = waitFor { ((recordings.state.value as? RecorderState.Active)?.recording?.sizeBytes ?: 0) >= bytes }

    /**
     * Takes recorded requests, allowing 5 s for each, until one's path starts with prefix. A
     * timed-out take ends the sequence, and first then throws.
     */
    private fun request(prefix: String) = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path!!.startsWith(prefix) }

    @Test
    fun liveChannelIsRecordedUntilStopped() = runBlocking {
        freeSpace(1024)
        val channel = server.userChannel()
        // Start also launches RecordingService, checked next by the class of the started service.
        assertEquals(StartResult.Started, recordings.start(channel))
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // At least three 1000-byte segments are written before the stop.
        written(3000)
        recordings.stop()
        val done = finished()

        // Stream fetches carry the container's user agent.
        assertEquals(app.container.userAgent, request("/live/").getHeader("User-Agent"))
        // Live starts three segments from the edge (1, 2, 3 of the first window) and follows the stream.
        val expected = (1..(done.sizeBytes / 1000).toInt()).fold(ByteArray(0)) { all, n -> all + segment(n) }
        assertArrayEquals(expected, File(done.filePath).readBytes())
        assertEquals(RecordingStatus.COMPLETE to "ch1", done.status to done.channelId)
        assertEquals(listOf(done), recordings.library.value)
        // dismiss takes the state from Finished back to Idle.
        recordings.dismiss()
        assertEquals(RecorderState.Idle, recordings.state.value)
    }

    @Test
    fun recordingIsPlayedAndDeleted() = runBlocking {
        val done = server.finishedRecording()
        val file = File(done.filePath)
        val playable = recordings.playableChannel(done)
        // A recording plays as a channel whose id is rec:<id> and whose URL is its file URI.
        assertEquals("rec:${done.id}" to Uri.fromFile(file).toString(), playable.id to playable.url)

        assertEquals(DeleteOutcome.DELETED, recordings.delete(done.id))
        assertFalse(file.exists())
        assertTrue(recordings.library.value.isEmpty())
        // A second delete of the same id reports MISSING.
        assertEquals(DeleteOutcome.MISSING, recordings.delete(done.id))

        // The recording being written is only stopped, and only when the caller saw it recording.
        recordings.start(server.userChannel())
        val active = (recordings.state.value as RecorderState.Active).recording
        written(1000)
        // Without recording = true, deleting the active recording reports BUSY.
        assertEquals(DeleteOutcome.BUSY, recordings.delete(active.id))
        assertEquals(DeleteOutcome.STOPPED, recordings.delete(active.id, recording = true))
        // The stopped recording's file is kept.
        assertTrue(File(finished().filePath).exists())
    }

    @Test
    fun pastProgrammeIsDownloadedFromTheArchive() = runBlocking {
        freeSpace(1024)
        val channel = server.userChannel("/ch/index.m3u8", flussonic)
        val now = System.currentTimeMillis()
        val programme = Programme("ch1", now - 20_000, now - 10_000, "Новости")
        assertEquals(StartResult.Started, recordings.startArchive(channel, programme))
        val done = finished()
        // The archive URL carries the start in seconds and the 10 s length: stop minus start is 20
        // 000 minus 10 000 ms.
        assertEquals("/ch/index-${programme.start / 1000}-10", request("/ch/").path)
        assertEquals(RecordingStatus.COMPLETE to "Новости", done.status to done.title)
        // All five archived segments, 0 to 4, are written whole.
        assertArrayEquals((0..4).fold(ByteArray(0)) { all, n -> all + segment(n) }, File(done.filePath).readBytes())

        // Only a finished programme of a channel with an archive; an archive shorter than the programme is cut short.
        assertEquals("Для скачивания выберите закончившуюся передачу",
            rejection(recordings.startArchive(channel, programme.copy(stop = now + 60_000))))
        // A channel without catchup is refused.
        assertTrue(recordings.startArchive(channel.copy(catchup = null), programme) is StartResult.Rejected)
        recordings.dismiss()
        // A 40 s programme against an archive of five 2 s segments (10 s in all) ends INTERRUPTED.
        recordings.startArchive(channel, programme.copy(start = now - 40_000))
        assertEquals(RecordingStatus.INTERRUPTED to "Архив короче передачи", finished().let { it.status to it.stopReason })
    }

    @Test
    fun startIsRefusedByItsRules() = runBlocking {
        freeSpace(1024)
        val channel = server.userChannel()
        // The built-in playlist needs the TV grant, which the host does not have; DRM and Ace are not recorded.
        assertEquals("Лицензия на встроенный плейлист недоступна", rejection(recordings.start(channel.copy(playlistId = "builtin"))))
        assertTrue(recordings.start(channel.copy(drm = Drm("widevine"))) is StartResult.Rejected)

        // 200 MiB free is refused, while 1024 MiB is accepted.
        freeSpace(200)
        assertEquals("Мало свободного места на носителе", rejection(recordings.start(channel)))
        freeSpace(1024)
        // A cap of 0 GB refuses a start despite free space, and setting 8 GB lets it through
        // again.
        app.container.settings.update { it.copy(recordingsCapGb = 0) }
        assertEquals("Место для записей исчерпано — удалите старые записи", rejection(recordings.start(channel)))
        app.container.settings.update { it.copy(recordingsCapGb = 8) }

        assertEquals(StartResult.Started, recordings.start(channel))
        // A second start while one is active is refused.
        assertEquals("Уже идёт запись", rejection(recordings.start(channel)))
        written(1000)
        // The volume filling up while writing ends the recording, keeping what was written.
        freeSpace(200)
        assertEquals(RecordingStatus.INTERRUPTED to "Мало свободного места на носителе", finished().let { it.status to it.stopReason })
        recordings.dismiss()
    }

    @Test
    fun aLaterFaultOfTheStreamKeepsWhatWasRecorded() = runBlocking {
        freeSpace(1024)
        // The playlist's second fetch lists no segment: the three segments written stay.
        recordings.start(server.userChannel("/gone/index.m3u8"))
        val cut = finished()
        // 3000 bytes is segments 1, 2 and 3 of the first window, 0..3.
        assertEquals(Triple(RecordingStatus.INTERRUPTED, "Пустой HLS-плейлист", 3000L), Triple(cut.status, cut.stopReason, File(cut.filePath).length()))
        recordings.dismiss()

        // Two fMP4 recordings started in the same minute write two files.
        recordings.start(server.userChannel("/fmp4/index.m3u8"))
        val first = finished()
        recordings.dismiss()
        recordings.start(server.userChannel("/fmp4/index.m3u8"))
        val second = finished()
        // The second file has a different path and an .mp4 extension.
        assertTrue(second.filePath != first.filePath && second.filePath.endsWith(".mp4"))
        // The init segment, 9, comes first, followed by media segments 1, 2 and 3.
        assertArrayEquals(segment(9) + segment(1) + segment(2) + segment(3), File(first.filePath).readBytes())
    }

    @Test
    fun recordingEndsAtItsLengthLimit() = runBlocking {
        freeSpace(1024)
        // The limit is one minute.
        app.container.settings.update { it.copy(recordingsLimitMinutes = 1) }
        recordings.start(server.userChannel("/long/index.m3u8"))
        // Two 40 s segments pass the one-minute limit: the recording completes by itself.
        val done = finished()
        // Both 40 s segments are kept: 2 × 1000 bytes and 80 000 ms. The segment that crosses the
        // limit is written whole, and the status is COMPLETE.
        assertEquals(Triple(RecordingStatus.COMPLETE, 2000L, 80_000L), Triple(done.status, done.sizeBytes, done.durationMs))
    }
}
