package com.talvetor.tv.data

import com.talvetor.tv.GreenLineApp
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.PlaylistHeader
import com.talvetor.tv.data.playlist.ParsedPlaylist
import com.talvetor.tv.data.playlist.PlaylistRepository
import kotlinx.coroutines.sync.withLock
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Shared by the data, epgplugin and search tests: the real app and the inputs the blanked M3U parser cannot give. */
internal val app: GreenLineApp get() = RuntimeEnvironment.getApplication() as GreenLineApp

internal fun channel(id: String, name: String, playlistId: String = "pl1", groups: List<String> = emptyList(), tvgId: String? = null) =
    Channel(id = id, number = 0, name = name, url = "http://127.0.0.1/$id.m3u8", groups = groups, tvgId = tvgId, playlistId = playlistId)

/** Installs [channels] as [playlistId]'s parsed copy and publishes them as a load does after M3uParser (whose blanked literals yield none). */
internal suspend fun PlaylistRepository.publishParsed(playlistId: String, channels: List<Channel>, epgUrls: List<String> = emptyList()) {
    @Suppress("UNCHECKED_CAST")
    val sources = PlaylistRepository::class.java.getDeclaredField("sources")
        .apply { isAccessible = true }.get(this) as HashMap<String, PlaylistRepository.Source>
    loadLock.withLock {
        sources[playlistId] = PlaylistRepository.Source(ParsedPlaylist(PlaylistHeader(epgUrls), null, channels), false, System.currentTimeMillis())
        publish()
    }
}

/** Serves [routes] by path; anything else gets 404. */
internal fun MockWebServer.route(vararg routes: Pair<String, MockResponse>): MockWebServer = apply {
    val byPath = routes.toMap()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = byPath[request.path] ?: MockResponse().setResponseCode(404)
    }
}

internal class Prog(val channel: String, val start: Long, val stop: Long, val title: String)

/** An XMLTV guide of [channels] (id to display name) and [programmes]. */
internal fun xmltv(channels: Map<String, String>, programmes: List<Prog>): String {
    val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        channels.forEach { (id, name) -> append("<channel id=\"$id\"><display-name>$name</display-name></channel>\n") }
        programmes.forEach {
            append("<programme channel=\"${it.channel}\" start=\"${time.format(Date(it.start))} +0000\" stop=\"${time.format(Date(it.stop))} +0000\">")
            append("<title lang=\"ru\">${it.title}</title></programme>\n")
        }
        append("</tv>\n")
    }
}

/** The current time rounded down to a minute, as XMLTV times carry no milliseconds. */
internal fun minuteNow(): Long = System.currentTimeMillis() / 60_000 * 60_000

internal const val HOUR = 3_600_000L
