/*
 * Checks the Settings store. An update made through the container persists, since a fresh
 * Settings(app) over the same preferences sees it. Out-of-range numbers are clamped, unknown enum
 * names and malformed stored JSON fall back to defaults, and acceptance of external sources is
 * remembered.
 */
package com.talvetor.tv.data

import com.talvetor.tv.data.store.ClockPosition
import com.talvetor.tv.data.store.DecoderMode
import com.talvetor.tv.data.store.SearchKeyboardMode
import com.talvetor.tv.data.store.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Simple settings are stored and read back. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun savedSettingIsReadBack() {
        app.container.settings.update {
            it.copy(showClock = false, clockPosition = ClockPosition.BOTTOM_CENTER, searchKeyboardMode = SearchKeyboardMode.SYSTEM, recordingsPath = "/mnt/usb")
        }
        val reread = Settings(app).value
        assertEquals(
            listOf(false, ClockPosition.BOTTOM_CENTER, SearchKeyboardMode.SYSTEM, "/mnt/usb"),
            listOf(reread.showClock, reread.clockPosition, reread.searchKeyboardMode, reread.recordingsPath),
        )
    }

    @Test
    fun storedValuesAreClampedAndBadOnesFallBack() {
        val settings = app.container.settings
        settings.update { it.copy(audioGainDb = 20, localBufferMb = 1024, unsortedGroups = emptySet(), groupNames = mapOf("Kids" to "Kids", "Film" to "Кино")) }
        // The clamp to 12 already applies on update, before anything is read back.
        assertEquals(12, settings.value.audioGainDb)
        // Bad raw values go straight into the preferences file, and commit() makes them visible to
        // the Settings built next.
        app.getSharedPreferences("greenline_tv", 0).edit().putString("decoder", "TURBO").putString("hidden_channels", "{oops").commit()
        val reread = Settings(app).value
        // The stored 1024 MB buffer is read back as 512.
        assertEquals(12 to 512, reread.audioGainDb to reread.localBufferMb)
        assertEquals(emptySet<String>(), reread.unsortedGroups)
        // The identity rename "Kids" to "Kids" is dropped; only real renames are kept.
        assertEquals(mapOf("Film" to "Кино"), reread.groupNames)
        // The unknown decoder name "TURBO" falls back to AUTO, and the unparseable hidden-channel
        // JSON gives an empty set.
        assertEquals(DecoderMode.AUTO to emptySet<String>(), reread.decoder to reread.hiddenChannels)
    }

    @Test
    fun externalSourceTermsAreRemembered() {
        val settings = app.container.settings
        // Terms start out unaccepted, and declining them returns false.
        assertFalse(settings.externalSourcesAccepted() || settings.acceptExternalSources(false))
        // Accepting returns true and is stored, since a new Settings instance reads it back.
        assertTrue(settings.acceptExternalSources(true) && Settings(app).externalSourcesAccepted())
    }
}
