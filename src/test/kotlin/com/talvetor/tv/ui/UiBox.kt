package com.talvetor.tv.ui

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.talvetor.tv.data.HOUR
import com.talvetor.tv.data.Prog
import com.talvetor.tv.data.app
import com.talvetor.tv.data.channel
import com.talvetor.tv.data.minuteNow
import com.talvetor.tv.data.model.Playlist
import com.talvetor.tv.data.publishParsed
import com.talvetor.tv.data.route
import com.talvetor.tv.data.xmltv
import com.talvetor.tv.host.TvRemote
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import java.util.Calendar

/** Rail items, in their order. */
internal val RAIL = listOf("Каналы", "Поиск", "Телепрограмма", "Записи и планы", "Настройки")

/**
 * What the UI tests share: the guide served on 127.0.0.1 (the update catalog and the playlist file
 * are missing there), [publish] giving the app its channels as a playlist load does after M3uParser,
 * and [start], the box's remote on MainActivity.
 */
class UiBox : ExternalResource() {
    val server = MockWebServer()
    val now = minuteNow()
    private val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    /** Tomorrow 10:00 local time: "Новости дня" on Первый. */
    val tomorrow = midnight + 34 * HOUR
    val channels = listOf(
        channel("c1", "Первый", groups = listOf("Эфир"), tvgId = "one"),
        channel("c2", "Спорт", groups = listOf("Спорт")),
        channel("c3", "Ночной", groups = listOf("18+")),
    )
    lateinit var remote: TvRemote
    val vm: MainViewModel get() = ViewModelProvider(remote.activity, MainViewModel.Factory)[MainViewModel::class.java]

    override fun before() {
        val guide = xmltv(
            mapOf("one" to "Первый"),
            listOf(Prog("one", now - HOUR, now + HOUR, "Фильм"), Prog("one", tomorrow, tomorrow + HOUR, "Новости дня")),
        )
        server.route("/guide.xml" to MockResponse().setBody(guide))
        System.setProperty("greenline.update.catalog", server.url("/catalog.json").toString())
    }

    override fun after() {
        System.clearProperty("greenline.update.catalog")
        server.shutdown()
    }

    /** Adds the playlist "Мой" (its guide named in the header) and publishes [channels] as its loaded copy. */
    fun publish() = runBlocking {
        val c = app.container
        c.settings.acceptExternalSources(true)
        c.playlists.restorePlaylist(Playlist("pl1", "Мой", server.url("/pl1.m3u").toString()))
        c.playlists.publishParsed("pl1", channels, epgUrls = listOf(server.url("/guide.xml").toString()))
    }

    fun start(intent: Intent? = null): TvRemote = TvRemote(intent).also { remote = it }

    /** Steps until [done] holds, for at most [ms]; fails with what the screen says when it never does. */
    fun expect(ms: Long = 5_000, done: () -> Boolean) {
        if (!remote.until(ms, done)) screenFail()
    }

    private fun screenFail(): Nothing = throw AssertionError("focused: ${remote.focused()}\n" + remote.texts().joinToString("\n"))

    /** Presses [key] until the focused node says one of [texts]; false when it never does within [max] presses. */
    fun moveTo(key: String, vararg texts: String, max: Int = 8): Boolean {
        fun there() = remote.focused()?.let { f -> texts.any { f.contains(it) } } == true
        repeat(max) {
            if (there()) return true
            remote.press(key)
        }
        return there()
    }

    /** [moveTo] that fails with what the screen says. */
    fun go(key: String, vararg texts: String, max: Int = 8) {
        if (!moveTo(key, *texts, max = max)) screenFail()
    }

    /** The rail item that has focus, or null. */
    fun railItem(): String? = remote.focused()?.let { f -> RAIL.firstOrNull { f.startsWith(it) } }

    /** Goes left into the rail, moves to [item] and selects it. */
    fun rail(item: String) {
        repeat(4) { if (railItem() == null) remote.press("DPAD_LEFT") }
        val key = if (RAIL.indexOf(item) > RAIL.indexOf(railItem() ?: error("the rail took no focus: ${remote.focused()}"))) "DPAD_DOWN" else "DPAD_UP"
        repeat(RAIL.size) { if (railItem() != item) remote.press(key) }
        check(railItem() == item) { "no rail item $item: ${remote.focused()}" }
        remote.press("DPAD_CENTER")
    }
}
