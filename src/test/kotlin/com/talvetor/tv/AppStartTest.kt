package com.talvetor.tv

import android.app.AlarmManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.talvetor.tv.core.IntegrityGuard
import com.talvetor.tv.data.app
import com.talvetor.tv.host.TvRemote
import com.talvetor.tv.ui.RAIL
import com.talvetor.tv.ui.Screen
import com.talvetor.tv.ui.UiBox
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start to Home, the integrity gate under the host, foreground/background, the links. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val box = UiBox()

    @Test
    fun launcherStartReachesHome() {
        val remote = box.start()
        // Only the built-in source, which this build cannot load: Home with the rail and the empty state.
        box.expect { remote.shows("Каналы не найдены") }
        assertTrue(RAIL.all(remote::shows))
        assertEquals(Screen.Home, box.vm.screen.value)
        // With no list to enter, RIGHT from the rail takes the default way out of it.
        remote.press("DPAD_RIGHT")
        assertEquals(null, box.railItem())
        remote.press("DPAD_LEFT")
        // In grid view DOWN from the view chip reaches the tabs, and DOWN from a tab with no list below stays there.
        box.vm.updateSettings { it.copy(channelGrid = true) }
        box.expect { remote.shows("Вид: сетка") }
        remote.press("DPAD_RIGHT")
        remote.press("DPAD_DOWN")
        remote.press("DPAD_DOWN")
        assertTrue(remote.focused()!!.contains("Все каналы"))
        remote.press("DPAD_LEFT")
        box.vm.updateSettings { it.copy(channelGrid = false) }

        // Channels arriving later fill the list (the 18+ channel stays out of "Все каналы"); RIGHT from the rail enters it.
        box.publish()
        box.expect { remote.shows("Спорт") && remote.shows("Нет данных телепрограммы") }
        assertFalse(remote.shows("Ночной"))
        assertEquals("Каналы", box.railItem())
        remote.press("DPAD_RIGHT")
        assertTrue(remote.focused()!!.contains("Первый"))
        assertFalse(box.vm.fullscreen.value)
    }

    @Test
    fun lastChannelReopensOnAPlainStartOnly() {
        box.publish()
        val key = app.container.playlists.favoriteKey(box.channels[1])
        app.container.settings.update { it.copy(openLastChannelOnStart = true, lastChannelId = "c2", lastStationKey = key) }
        // A start pointed at the guide is an explicit ask: no auto-open.
        var remote = box.start(TvRemote.intentFor("greenlinetv://guide"))
        remote.step(500)
        assertEquals(Screen.Guide to false, box.vm.screen.value to box.vm.fullscreen.value)
        remote.controller.pause().stop().destroy()

        remote = box.start()
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "c2" }

        // Going to the background releases the player and locks unlocked PIN groups again.
        val policy = app.container.parental.policy
        assertTrue(policy.unlock(listOf("18+"), "6969"))
        remote.controller.pause().stop()
        assertFalse(box.vm.player.isInitialised || policy.allowed(listOf("18+")))
        remote.controller.start().resume()
        assertTrue(policy.foreground && !policy.allowed(listOf("18+")))
    }

    @Test
    fun integrityGateUnderTheHost() {
        // The host installs the app unsigned and no companion app: the status is unknown and the start goes on.
        assertEquals(IntegrityGuard.Status.UNKNOWN, IntegrityGuard.check(app))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))

        // A companion signed by another key: this build counts as re-signed and only the warning shows.
        pm.installPackage(PackageInfo().apply { packageName = "com.talvetor.keys"; signatures = arrayOf(Signature("0c0d")) })
        var remote = box.start()
        box.expect(12_000) { remote.shows("Внимание опасность!!!") }
        assertTrue(remote.shows("Написать письмо") && remote.shows("Закрыть") && !remote.shows("Телепрограмма"))
        remote.controller.pause().stop().destroy()

        // A companion with this app's signer confirms it; the signer is kept for starts without a companion.
        pm.deletePackage("com.talvetor.keys")
        pm.installPackage(PackageInfo().apply { packageName = "com.atv.greeenlinehome"; signatures = arrayOf(Signature("0a0b")) })
        remote = box.start()
        box.expect { remote.shows("Каналы не найдены") }
        pm.deletePackage("com.atv.greeenlinehome")
        assertEquals(IntegrityGuard.Status.OK, IntegrityGuard.check(app))
    }

    /** The links MainActivity opens, in the form their callers send them. */
    @Test
    fun linksOpenTheirTargets() {
        box.publish()
        // The guide is already imported, as the search provider that hands out such links reads it.
        assertTrue(runBlocking { app.container.epg.refresh(box.server.url("/guide.xml").toString(), app.container.playlists.channels.value) })
        // greenlinetv://guide?q= opens the guide and focuses the programme named (then the query is spent).
        var remote = box.start(TvRemote.intentFor("greenlinetv://guide?q=%D0%A4%D0%B8%D0%BB%D1%8C%D0%BC"))
        assertEquals(Screen.Guide, box.vm.screen.value)
        box.expect(8_000) { box.vm.externalGuideQuery.value == null && remote.focused()?.contains("Фильм") == true }

        // greenlinetv://channel/<station key> (the search provider's link) opens that channel fullscreen.
        val key = app.container.playlists.favoriteKey(box.channels[1])
        remote.controller.newIntent(TvRemote.intentFor(Uri.Builder().scheme("greenlinetv").authority("channel").appendPath(key).build().toString()))
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "c2" }

        // Malformed and stale schedule links give the toast; a link the app does not know does nothing.
        for (link in listOf("greenlinetv://schedule/x", "greenlinetv://schedule/first?start=1&stop=2&occurrence=a")) {
            ShadowToast.reset()
            remote.controller.newIntent(TvRemote.intentFor(link))
            assertEquals("Некорректная или устаревшая ссылка на передачу", ShadowToast.getTextOfLatestToast())
        }
        ShadowToast.reset()
        remote.controller.newIntent(TvRemote.intentFor("greenlinetv://guide/x?q=a"))
        remote.step(300)
        assertNull(ShadowToast.getLatestToast())
        assertTrue(box.vm.fullscreen.value)
        remote.controller.pause().stop().destroy()

        // WAKE_PLAN: the wake alarm fires, the receiver starts MainActivity with gl-wake://plan/<id>, the channel opens.
        runBlocking { app.container.schedules.addWake(box.channels[0], System.currentTimeMillis() + 1_000) }
        val plan = app.container.schedules.wakePlans.value.single()
        Thread.sleep(plan.start - System.currentTimeMillis() + 50)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach(alarms::fireAlarm)
        var started: Intent? = null
        for (i in 0 until 100) {
            val next = shadowOf(app).nextStartedActivity
            if (next == null) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }
            else if (next.action == "com.talvetor.tv.WAKE_PLAN") { started = next; break }
        }
        assertEquals("gl-wake://plan/${plan.id}", started?.dataString)
        remote = box.start(started)
        box.expect { box.vm.fullscreen.value && box.vm.playerState.value.channelId == "c1" }
        assertEquals("COMPLETE", app.container.schedules.wakePlans.value.single().status)
    }
}
