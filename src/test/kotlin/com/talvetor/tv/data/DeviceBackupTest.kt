/*
 * Backs up settings and playlists and restores them through the container's shared restore
 * operation. DeviceBackup(app).export() produces the byte copy, the restore helper hands it to the
 * operation and waits for its result message, and DeviceBackup.recover() replays a rollback
 * journal left on disk. All three tests work on the one app container, so each checks only values
 * it set itself.
 */
package com.talvetor.tv.data

import android.os.Build
import com.talvetor.tv.data.store.DeviceBackup
import com.talvetor.tv.data.store.DeviceRestoreGate
import com.talvetor.tv.data.store.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File

/** Back up and restore settings and playlists. */
@RunWith(RobolectricTestRunner::class)
class DeviceBackupTest {
    /** Restores [copy] through AppContainer's restore operation, as MainActivity does, and returns its message. */
    private fun restore(copy: ByteArray): String {
        val operation = app.container.deviceRestore
        assertTrue(operation.start { copy })
        // The restore runs off the test thread, so the outcome flow is polled every 20 ms for up
        // to 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (operation.outcome.value == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // If no outcome arrives before the deadline, the !! fails the test here.
        val outcome = operation.outcome.value!!
        // Consuming by the outcome's id returns its message, which the tests match by prefix.
        return operation.consume(outcome.id)!!
    }

    @Test
    fun settingsAndPlaylistsComeBack() = runBlocking {
        val c = app.container
        // Accepted first: PlaylistRepositoryTest shows that addPlaylist is ignored until the terms
        // are accepted.
        c.settings.acceptExternalSources(true)
        c.settings.update { it.copy(showClock = false, userAgent = "Box/1") }
        // Disabled on purpose, so the check below also proves that the enabled flag survives the
        // round trip.
        c.playlists.addPlaylist("Мой", "http://127.0.0.1:9/list.m3u", enabled = false)
        val backup = DeviceBackup(app).export()
        assertEquals("GLBACKUP", String(backup, 0, 8, Charsets.US_ASCII))

        // Both values and the playlist are undone before the restore, so the final asserts can
        // pass only if the copy brought them back.
        c.settings.update { it.copy(showClock = true, userAgent = "") }
        c.playlists.removePlaylist(c.playlists.playlists.value.single { it.title == "Мой" }.id)

        assertTrue(restore(backup).startsWith("Настройки и плейлисты восстановлены"))
        assertEquals(false to "Box/1", c.settings.value.let { it.showClock to it.userAgent })
        assertTrue(c.playlists.playlists.value.any { it.title == "Мой" && !it.enabled })
    }

    @Test
    fun corruptOrForeignCopyIsRefused() {
        val c = app.container
        c.settings.update { it.copy(showClock = false) }
        val backup = DeviceBackup(app).export()
        // Byte 8 is the first byte after the 8-byte ASCII tag checked in the previous test.
        val corrupt = backup.copyOf().also { it[8] = (it[8] + 1).toByte() } // the stored SHA-256 no longer matches
        val model = Build.MODEL
        // Exported under another model name, then the model is put back: the restore runs on this
        // device and must refuse the foreign copy.
        ShadowBuild.setModel("Other Box")
        val foreign = DeviceBackup(app).export()
        ShadowBuild.setModel(model)
        c.settings.update { it.copy(showClock = true) }

        // A copy cut to 20 bytes is the third case; all three produce the same refusal message.
        for (copy in listOf(corrupt, foreign, backup.copyOf(20))) {
            assertTrue(restore(copy).startsWith("Копия повреждена"))
        }
        // showClock stays true, so the refused copies did not apply the false value they carry.
        assertTrue(c.settings.value.showClock)
        assertFalse(DeviceRestoreGate.recoveryRequired)
    }

    @Test
    fun interruptedRestoreIsUndone() {
        // The rollback journal a restore leaves when the process dies mid-swap: the values from before it go back.
        val journal = File(app.filesDir, "device_restore/rollback.json")
        journal.parentFile!!.mkdirs()
        journal.writeText("""{"settings":{"show_clock":false},"playlists":""}""")
        // recover() returns true here, and it must delete the journal and write back the
        // journalled show_clock=false.
        assertTrue(DeviceBackup(app).recover())
        assertFalse(journal.exists())
        // A fresh Settings reads the stored preferences, which shows that the value was persisted
        // and not just held in memory.
        assertFalse(Settings(app).value.showClock)
    }
}
