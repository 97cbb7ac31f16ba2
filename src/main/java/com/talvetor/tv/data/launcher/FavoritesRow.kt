/*
 * Mirrors the user's favorite channels into a launcher preview channel. start collects favorites,
 * channels, playlist status and EPG generation, turns matching channels into tiles and hands each
 * new tile list to publish. publish runs one at a time on the IO dispatcher: it finds or creates
 * the single row channel, renders or reuses a PNG per tile in the provider directory, then deletes
 * the old programs and inserts new ones weighted by order. Tile files are named by an HMAC keyed
 * with a random secret kept in shared preferences, and sweep deletes every file the current list
 * does not reference. publish exposes the row channel id through browsableRequest until the UI
 * calls onBrowsableAsked or onBrowsableUnavailable.
 */
package com.talvetor.tv.data.launcher

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import com.talvetor.tv.R
import com.talvetor.tv.core.image.LogoLoader
import com.talvetor.tv.data.epg.EpgRepository
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.playlist.PlaylistRepository
import com.talvetor.tv.data.playlist.PlaylistStatus
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Экспортирует избранное в фиксированную строку «Избранное» лаунчера Android TV.
 */
class FavoritesRow(
    private val context: Context,
    private val playlists: PlaylistRepository,
    private val epg: EpgRepository,
    private val logos: LogoLoader,
    private val scope: CoroutineScope,
) {
    private val helper: PreviewChannelHelper by lazy { PreviewChannelHelper(context) }
    /**
     * Holds three values: the row channel id, the channel id already asked about, and the Base64
     * key used for tile file names.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("greenline_launcher", Context.MODE_PRIVATE)
    }

    /**
     * Id канала, для которого нужно попросить разрешение показывать строку;
     * null — просить не нужно.
     */
    private val _browsableRequest = MutableStateFlow<Long?>(null)
    /**
     * publish sets this value, and only onBrowsableAsked or onBrowsableUnavailable clears it.
     */
    val browsableRequest: StateFlow<Long?> = _browsableRequest.asStateFlow()

    /** Публикации идут по одной. */
    private val writing = Mutex()
    private var collector: Job? = null

    /**
     * Начинает следить за избранным. Идемпотентно.
     */
    @Synchronized
    fun start() {
        // A job that has completed, or was cancelled along with its scope, is not active, so start
        // launches a fresh collector in that case.
        if (collector?.isActive == true) return
        // distinctUntilChanged compares lists of the Tile data class, so an EPG generation bump
        // that changes no key, name or logo does not republish. filterNotNull drops the null case,
        // which means "leave the row alone". A failing publish is logged and collection continues.
        collector = scope.launch {
            // Строка пересобирается при смене избранного, каналов, статуса плейлиста
            // и поколения EPG.
            combine(
                playlists.favorites,
                playlists.channels,
                playlists.status,
                epg.generation,
            ) { favorites, channels, status, _ ->
                val found = channels
                    .asSequence()
                    .filter { playlists.favoriteKey(it) in favorites }
                    .sortedBy { it.number }
                    .take(MAX_TILES)
                    .toList()
                // Matching channels are sorted by number and capped at MAX_TILES (50). Example:
                // favorites exist but the channels loaded so far contain none of them, and status
                // is not Ready, so the result is null and the row keeps its old tiles. Once status
                // is Ready with still no match, the result is an empty list, which removes the
                // row.
                when {
                    favorites.isEmpty() -> emptyList()
                    found.isNotEmpty() -> found
                    status is PlaylistStatus.Ready -> emptyList()
                    // Избранные каналы ещё не загружены — строку не трогаем.
                    else -> null
                }
            }
                .map { channels ->
                    channels?.map { Tile(playlists.favoriteKey(it), it.name, logoFor(it)) }
                }
                .distinctUntilChanged()
                .filterNotNull()
                .collect { tiles -> runCatching { publish(tiles) }.onFailure(::report) }
        }
    }

    /**
     * Запоминает канал, для которого разрешение уже спрашивали, чтобы не спрашивать снова.
     */
    fun onBrowsableAsked() {
        // getAndUpdate clears the request and returns the pending id in one step, so a repeated
        // call stores nothing.
        val asked = _browsableRequest.getAndUpdate { null }
        // publish compares the channel id with this stored id. If the row channel is recreated
        // with a new id, permission is requested again.
        if (asked != null) prefs.edit().putLong(KEY_ASKED_FOR, asked).apply()
    }

    /**
     * Unlike onBrowsableAsked, this leaves KEY_ASKED_FOR untouched, so the next publish of the
     * same channel raises the request again.
     */
    fun onBrowsableUnavailable() {
        // Сбрасывает запрос, ничего не запоминая.
        _browsableRequest.value = null
    }

    /**
     * Holding writing across the whole IO block keeps the provider rows and the tile directory
     * from being changed by two publishes at once.
     */
    private suspend fun publish(tiles: List<Tile>) = writing.withLock {
        withContext(Dispatchers.IO) {
            // findChannel also deletes duplicate row channels, before either branch below runs.
            val existing = findChannel()

            // Пустое избранное — канал удаляется вместе с картинками.
            if (tiles.isEmpty()) {
                if (existing != null) {
                    context.contentResolver.delete(channelUri(existing), null, null)
                    prefs.edit().remove(KEY_CHANNEL_ID).apply()
                }
                // Runs even when no channel existed, so leftover tile files are cleared in every
                // empty case.
                sweep(keep = emptySet())
                return@withContext
            }

            // If creation fails, publish returns without touching programs or raising the
            // permission request.
            val channel = existing ?: createChannel() ?: return@withContext
            replacePrograms(channel, tiles)

            // Разрешение показывать строку просим один раз на канал.
            if (prefs.getLong(KEY_ASKED_FOR, NO_CHANNEL) != channel) {
                // Each publish sets the request again until onBrowsableAsked stores this same id.
                _browsableRequest.value = channel
            }
        }
    }

    /**
     * Публикует канал строки и запоминает его id.
     */
    private fun createChannel(): Long? {
        // The internal provider id set here is what findChannel matches on. If the launcher icon
        // drawable is missing, the channel is built without a logo.
        val channel = PreviewChannel.Builder()
            .setDisplayName(ROW_TITLE)
            .setInternalProviderId(ROW_PROVIDER_ID)
            .setAppLinkIntent(openAppIntent())
            .also { builder ->
                appMark(LOGO_PX)?.let(builder::setLogo)
            }
            .build()
        // A provider failure is logged and yields null. On success, the new id is saved under
        // KEY_CHANNEL_ID.
        return runCatching { helper.publishChannel(channel) }
            .onFailure(::report)
            .getOrNull()
            ?.also { prefs.edit().putLong(KEY_CHANNEL_ID, it).apply() }
    }

    /**
     * Renders the launcher icon into a square ARGB bitmap of size × size. It returns null only
     * when the drawable cannot be loaded.
     */
    private fun appMark(size: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher) ?: return null
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
            drawable.setBounds(0, 0, size, size)
            drawable.draw(Canvas(bitmap))
        }
    }

    private suspend fun replacePrograms(channelId: Long, tiles: List<Tile>) {
        // Картинки грузятся параллельно, по одной на каждый адрес логотипа.
        val posters = coroutineScope {
            // distinct means tiles that share a logo URL load it once. Tiles without a logo are
            // skipped here.
            tiles.mapNotNull(Tile::logo)
                .distinct()
                .map { url ->
                    async {
                        try {
                            url to poster(url)
                        } catch (t: CancellationException) {
                            // Rethrowing cancellation lets cancelling the scope stop every sibling
                            // load instead of it being logged as one failed image.
                            throw t
                        } catch (t: Throwable) {
                            // Ошибка одной картинки не роняет остальные.
                            report(t)
                            // A failed URL maps to null, so posters::get yields null for it and
                            // the tile falls through to the built-in or initials poster.
                            url to null
                        }
                    }
                }
                .awaitAll()
        }.toMap()

        // Без загруженного логотипа — встроенная картинка или плитка с инициалами.
        val posterFor = tiles.associate { tile ->
            tile.key to (
                tile.logo?.let(posters::get) ?: builtInPoster(tile) ?: fallbackPoster(tile)
                )
        }

        // Runs after all posters are written, so the fresh files survive. Any file whose name is
        // not the last path segment of a chosen URI is deleted, which removes tiles of channels no
        // longer in favorites.
        sweep(keep = posterFor.values.mapNotNullTo(mutableSetOf()) { it?.lastPathSegment })

        val programs = TvContractCompat
            .buildPreviewProgramsUriForChannel(channelId)
        runCatching {
            // Deleting first leaves only the current list in the row. A failed delete is logged
            // and insertion still proceeds.
            context.contentResolver.delete(programs, null, null)
        }.onFailure(::report)

        // Weight example: with 3 tiles the weights are 3, 2 and 1, so the first tile, which has
        // the lowest channel number, ranks highest.
        tiles.forEachIndexed { index, tile ->
            val program = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                .setTitle(tile.name)
                .setIntent(openChannelIntent(tile.key))
                .setInternalProviderId(tile.key)
                // Вес сохраняет порядок плиток.
                .setWeight(tiles.size - index)
                .also { builder ->
                    posterFor[tile.key]?.let { art ->
                        builder.setPosterArtUri(art)
                        // The same URI serves as both poster and logo. The 16:9 ratio matches the
                        // 320×180 tile.
                        builder.setLogoUri(art)
                        builder.setPosterArtAspectRatio(
                            TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9,
                        )
                    }
                }
                .build()

            // Each insert is independent: a failed one is logged and the remaining tiles are still
            // inserted.
            runCatching {
                context.contentResolver.insert(
                    TvContractCompat.PreviewPrograms.CONTENT_URI,
                    program.toContentValues(),
                )
            }.onFailure(::report)
        }
    }

    /** Логотип из плейлиста, иначе иконка из EPG. */
    internal fun logoFor(channel: Channel): String? =
        channel.logo?.takeIf(String::isNotBlank) ?: epg.icon(channel)

    /**
     * Кэширует логотип плиткой в [RowLogoProvider] и отдаёт её URI. Null — для адресов
     * не по http(s).
     */
    internal suspend fun poster(source: String): Uri? {
        // Only http and https go to the loader. A "content:" or "file:" logo, for example, gives
        // null, and the caller then tries the built-in or initials poster.
        if (!source.startsWith("http://", ignoreCase = true) &&
            !source.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }

        // The name depends only on the URL (and the format version), so the same logo reuses the
        // same file across publishes. A cache hit at the next line skips loading entirely.
        val name = fileName(source)
        val file = File(RowLogoProvider.directory(context), name)
        if (file.isFile) return RowLogoProvider.uriFor(context, name)

        // Если плитку сделать не удалось, отдаётся сам адрес, но только https.
        val logo = logos.load(source, TILE_W, TILE_H)
        // remote returns the address itself for https and null for plain http.
        if (logo == null) return remote(source)
        // A failed write falls back the same way as a failed load.
        return if (write(logo, file)) RowLogoProvider.uriFor(context, name) else remote(source)
    }

    /** Встроенный логотип для РТР-Планеты. */
    private fun builtInPoster(tile: Tile): Uri? {
        // Returning null here sends the caller on to fallbackPoster.
        if (!usesRtrPlanetaBuiltInLogo(tile.name)) return null

        val key = tile.key
        // The tile key is part of the name, so each matching tile gets its own file even though
        // the bitmap is the same.
        val name = fileName("builtin:rtr-planeta:$key")
        val file = File(RowLogoProvider.directory(context), name)
        if (!file.isFile) {
            // If decoding fails, the caller falls back to the initials tile.
            val logo = BitmapFactory.decodeResource(context.resources, R.drawable.rtr_planeta_logo) ?: return null
            val written = try {
                write(logo, file)
            } finally {
                // Recycled in finally, whether write returns or throws.
                logo.recycle()
            }
            if (!written) return null
        }
        return RowLogoProvider.uriFor(context, name)
    }

    /**
     * Последний вариант: инициалы канала на плашке.
     */
    private fun fallbackPoster(tile: Tile): Uri? {
        val key = tile.key
        // The channel name is part of the file name, so a renamed channel gets a new file and the
        // old one is removed by the next sweep.
        val name = fileName("fallback:$key:${tile.name}")
        val file = File(RowLogoProvider.directory(context), name)
        if (!file.isFile) {
            val bitmap = Bitmap.createBitmap(TILE_W, TILE_H, Bitmap.Config.ARGB_8888)
            val written = try {
                with(Canvas(bitmap)) {
                    drawColor(TILE_PLATE)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        textAlign = Paint.Align.CENTER
                        typeface = Typeface.DEFAULT_BOLD
                        textSize = 60f
                    }
                    // Centers the text box vertically around the baseline. Example: if ascent is
                    // −56 and descent is 15, then y = 90 − (−41)/2 = 110.5.
                    val y = TILE_H / 2f - (paint.ascent() + paint.descent()) / 2f
                    drawText(channelFallbackInitials(tile.name), TILE_W / 2f, y, paint)
                }
                writeTile(bitmap, file)
            } finally {
                bitmap.recycle()
            }
            if (!written) return null
        }
        return RowLogoProvider.uriFor(context, name)
    }

    private fun remote(source: String): Uri? =
        Uri.parse(source).takeIf { source.startsWith("https://", ignoreCase = true) }

    /**
     * Вписывает логотип по центру плашки, увеличивая не больше чем в [MAX_UPSCALE] раз.
     */
    private fun write(logo: Bitmap, file: File): Boolean {
        val tile = Bitmap.createBitmap(TILE_W, TILE_H, Bitmap.Config.ARGB_8888)
        try {
            with(Canvas(tile)) {
                drawColor(TILE_PLATE)
                // Example: a 100×50 logo gives min(2.368, 2.664) = 2.368, capped to 2, so it is
                // drawn at 200×100 from (60,40) to (260,140). A 1000×1000 logo gives min(0.2368,
                // 0.1332) = 0.1332, so it is drawn at 133.2×133.2.
                val scale = min(
                    TILE_W * TILE_FILL / logo.width,
                    TILE_H * TILE_FILL / logo.height,
                ).coerceAtMost(MAX_UPSCALE)
                val width = logo.width * scale
                val height = logo.height * scale
                drawBitmap(
                    logo,
                    Rect(0, 0, logo.width, logo.height),
                    RectF(
                        (TILE_W - width) / 2f,
                        (TILE_H - height) / 2f,
                        (TILE_W + width) / 2f,
                        (TILE_H + height) / 2f,
                    ),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )
            }
            // The tile is recycled in finally only after writeTile has finished compressing it.
            return writeTile(tile, file)
        } finally {
            tile.recycle()
        }
    }

    /**
     * Any exception is logged and yields false, which callers treat as "no tile".
     */
    private fun writeTile(tile: Bitmap, file: File): Boolean = runCatching {
        val directory = RowLogoProvider.directory(context).apply { mkdirs() }
        // Сначала во временный файл, затем переименование.
        val incomplete = File.createTempFile("tile", ".part", directory)
        incomplete.outputStream().use { output ->
            tile.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // If the rename fails but the final file exists anyway, this counts as success. The temp
        // file is deleted in both cases.
        if (!incomplete.renameTo(file)) {
            val created = file.isFile
            incomplete.delete()
            return@runCatching created
        }
        true
    }.onFailure(::report).getOrDefault(false)

    /** Удаляет из каталога картинок всё, кроме [keep]. */
    private fun sweep(keep: Set<String>) {
        // listFiles returns null when the directory does not exist, and then nothing happens.
        // Leftover .part files are never in keep, so they are deleted too.
        RowLogoProvider.directory(context).listFiles()
            ?.forEach { file -> if (file.name !in keep) file.delete() }
    }

    /**
     * Имя файла — HMAC-SHA256 от [ARTWORK_FORMAT_VERSION] и источника в hex.
     */
    private fun fileName(source: String): String {
        val mac = Mac.getInstance(NAME_MAC).apply {
            init(SecretKeySpec(nameKey, NAME_MAC))
        }
        // Changing ARTWORK_FORMAT_VERSION changes every name, so old tiles are swept and
        // re-rendered. The 32-byte MAC gives 64 hex characters plus ".png".
        return mac.doFinal("$ARTWORK_FORMAT_VERSION\u0000$source".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) } + ".png"
    }

    /** Ключ для имён файлов; создаётся один раз и хранится в настройках. */
    private val nameKey: ByteArray by lazy {
        // Reusing the stored key keeps file names stable across restarts, so cached tiles are
        // found again.
        prefs.getString(KEY_NAME_SECRET, null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?.let { return@lazy it }

        // A new random 32-byte key is saved asynchronously with apply.
        val fresh = ByteArray(NAME_KEY_BYTES).also(SecureRandom()::nextBytes)
        prefs.edit()
            .putString(KEY_NAME_SECRET, Base64.encodeToString(fresh, Base64.NO_WRAP))
            .apply()
        fresh
    }

    /** Находит канал строки, предпочитая видимый; остальные такие же каналы удаляет. */
    private fun findChannel(): Long? {
        // If the provider query fails, publish sees no channel and creates a new one.
        val all = runCatching { helper.allChannels }
            .onFailure(::report)
            .getOrNull()
            ?: return null

        val channels = all.filter { it.internalProviderId == ROW_PROVIDER_ID }
        // A browsable match is preferred, otherwise the first match is used. Every other channel
        // with this provider id is deleted.
        val keep = channels.firstOrNull(PreviewChannel::isBrowsable) ?: channels.firstOrNull()
            ?: return null
        channels.filter { it.id != keep.id }.forEach { extra ->
            runCatching { context.contentResolver.delete(channelUri(extra.id), null, null) }
                .onFailure(::report)
        }
        return keep.id
    }

    private fun channelUri(channelId: Long): Uri =
        ContentUris.withAppendedId(TvContractCompat.Channels.CONTENT_URI, channelId)

    private fun openAppIntent(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        .setPackage(context.packageName)

    private fun openChannelIntent(stationKey: String): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("$SCHEME://$HOST_CHANNEL/${Uri.encode(stationKey)}"),
    ).setPackage(context.packageName)

    internal fun report(failure: Throwable) {
        Log.w(TAG, "favourites row", failure)
    }

    /**
     * Data-class equality over key, name and logo is what distinctUntilChanged compares.
     */
    private data class Tile(
        val key: String,
        val name: String,
        val logo: String?,
    )

    companion object {
        private const val KEY_CHANNEL_ID = "favorites_channel_id"
        private const val KEY_ASKED_FOR = "favorites_browsable_asked_for"
        private const val KEY_NAME_SECRET = "favorites_logo_name_key"
        private const val TAG = "FavoritesRow"
        private const val NAME_KEY_BYTES = 32

        private const val NAME_MAC = "HmacSHA256"

        /**
         * Mixed into every tile file name, so changing it invalidates all cached tiles.
         */
        private const val ARTWORK_FORMAT_VERSION = "plate-v3"

        private const val ROW_PROVIDER_ID = "greenline.favorites"

        private const val NO_CHANNEL = -1L

        const val SCHEME = "greenlinetv"

        private const val LOGO_PX = 160

        private const val MAX_TILES = 50

        private const val MAX_UPSCALE = 2f

        const val HOST_CHANNEL = "channel"

        private const val TILE_W = 320
        private const val TILE_H = 180
        private val TILE_PLATE = Color.rgb(21, 23, 26)

        /**
         * Fraction of the tile's width and height that a logo may fill before the upscale cap
         * applies.
         */
        private const val TILE_FILL = 0.74f

        private const val ROW_TITLE = "Избранное"
    }
}

/** Fallback glyphs shown when a channel has no resolvable logo. */
fun channelFallbackInitials(name: String): String {
    val words = name.trim().split(Regex("")).filter { it.isNotBlank() }
    // A name with no non-blank pieces produces no glyphs on the plate.
    if (words.isEmpty()) return ""
    // A single short token (a callsign or network code such as "CNN") is shown whole; anything
    // else falls back to the initials of up to three words ("Viasat Nature" -> "VN").
    val single = words.singleOrNull()
    if (single != null && single.length <= 3) return single.uppercase()
    // take(1) per word limits the result to at most three characters.
    return words.take(3).joinToString("") { it.take(1) }.uppercase()
}

/**
 * True when [name], lower-cased, normalised and trimmed, is "ртр планета европа".
 */
fun usesRtrPlanetaBuiltInLogo(name: String): Boolean {
    // Locale.ROOT keeps the lowercasing independent of the device locale, so the comparison gives
    // the same result everywhere.
    val normalized = name.lowercase(Locale.ROOT).replace(Regex(""), " ").trim()
    return normalized == "\u0440\u0442\u0440 \u043f\u043b\u0430\u043d\u0435\u0442\u0430 \u0435\u0432\u0440\u043e\u043f\u0430"
}
