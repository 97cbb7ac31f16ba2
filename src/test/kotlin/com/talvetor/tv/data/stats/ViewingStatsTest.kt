package com.talvetor.tv.data.stats

import android.content.Context
import android.os.SystemClock
import com.talvetor.tv.core.GreenLineDevice
import com.talvetor.tv.data.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * A viewing session measured, queued and kept on a box that is not the maker's. The stats
 * package runs on Robolectric's clock so that minutes of viewing pass without waiting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.talvetor.tv.data.stats"])
class ViewingStatsTest {

    @Test
    fun sessionQueuedAndGatedOffOnAForeignBox() {
        val c = app.container
        val stats = c.viewingStats
        val start = SystemClock.uptimeMillis()
        stats.onPlayback(101, true)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(150))
        // Paused for five minutes: not counted.
        stats.onPlayback(101, false)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // Another channel closes the first run: 2.5 minutes played, two whole minutes queued.
        stats.onPlayback(202, true)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // Under a minute: not queued.
        stats.onPlaybackEnded()
        stats.vote(7, up = false)
        stats.flush(force = true)

        val prefs = app.getSharedPreferences("greenline_stats", Context.MODE_PRIVATE)
        assertEquals("101,${start / 1000},2", prefs.getString("queue", null))
        assertEquals("7,-1", prefs.getString("votes", null))
        // Stats are on, but this is not the maker's box: nothing goes to the server and the vote UI stays off.
        assertFalse(GreenLineDevice.isOurs(app))
        assertFalse(c.statsOnThisDevice())
    }
}
