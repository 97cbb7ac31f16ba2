package com.talvetor.tv.data.epg

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talvetor.tv.data.model.Programme
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Keeps programmes overlapping [from, to), sorted like the SQL ORDER BY, so the limit keeps the
 * earliest across all chunks.
 */
internal fun mergeLimitedProgrammes(
    chunks: List<List<Programme>>,
    from: Long,
    to: Long,
    limit: Int,
): List<Programme> =
    chunks.asSequence()
        .flatten()
        .filter { it.stop > from && it.start < to }
        .sortedWith(compareBy<Programme> { it.start }.thenBy { it.channelId })
        .take(limit)
        .toList()

/**
 * Bind order: keyCount channel ids, start lower bound, window end, window start, limit.
 */
internal fun limitedWindowSql(keyCount: Int): String {
    val placeholders = List(keyCount) { "?" }.joinToString(",")
    return "SELECT channel_id, start, stop, title, sub_title, descr, category, icon " +
        "FROM programme " +
        "WHERE channel_id IN ($placeholders) " +
        "AND start > ? AND start < ? AND stop > ? " +
        "ORDER BY start, channel_id LIMIT ?"
}

internal fun exactTitleLimitedWindowSql(keyCount: Int?): String {
    val channelClause = keyCount?.let { count ->
        val placeholders = List(count) { "?" }.joinToString(",")
        "AND channel_id IN ($placeholders) "
    }.orEmpty()
    return "SELECT channel_id, start, stop, title, sub_title, descr, category, icon " +
        "FROM programme " +
        "WHERE normalized_title = ? $channelClause" +
        "AND start > ? AND start < ? AND stop > ? " +
        "ORDER BY start, channel_id LIMIT ?"
}

/**
 * The order must match exactTitleLimitedWindowSql; two channel keys give seven arguments.
 */
internal fun exactTitleWindowArgs(
    titleKey: String,
    channelKeys: List<String>?,
    startAfter: Long,
    to: Long,
    from: Long,
    limit: Int,
): Array<String> = buildList(channelKeys?.size?.plus(5) ?: 5) {
    add(titleKey)
    channelKeys?.let { addAll(it) }
    add(startAfter.toString())
    add(to.toString())
    add(from.toString())
    add(limit.toString())
}.toTypedArray()

/**
 * Paging resumes after the (start, channel_id) of the last row; the cursor needs four arguments:
 * start three times, then channel id.
 */
internal fun futureTitlePageSql(hasAfter: Boolean, keyCount: Int = 0): String {
    val channelClause = if (keyCount > 0) {
        "AND channel_id IN (${List(keyCount) { "?" }.joinToString(",")}) "
    } else {
        ""
    }
    val cursorClause = if (hasAfter) {
        "AND start >= ? AND (start > ? OR (start = ? AND channel_id > ?)) "
    } else {
        ""
    }
    return "SELECT channel_id, start, stop, title, sub_title, descr, category, icon " +
        "FROM programme " +
        "WHERE (normalized_title = ? OR (normalized_title >= ? AND normalized_title < ?)) " +
        "AND start > ? AND start < ? AND stop > ? $channelClause$cursorClause" +
        "ORDER BY start, channel_id LIMIT ?"
}

/**
 * A second programme with the same channel and start replaces the first on INSERT OR REPLACE.
 */
internal fun programmeTableSql(): String = """
    CREATE TABLE programme(
        channel_id TEXT NOT NULL,
        start INTEGER NOT NULL,
        stop INTEGER NOT NULL,
        normalized_title TEXT NOT NULL,
        title TEXT NOT NULL,
        sub_title TEXT,
        descr TEXT,
        category TEXT,
        icon TEXT,
        PRIMARY KEY(channel_id, start)
    )
""".trimIndent()

/**
 * normalized_title leads, so a title lookup reads one start-ordered range.
 */
internal fun programmeExactTitleIndexSql(): String =
    "CREATE INDEX idx_programme_exact_title_window " +
        "ON programme(normalized_title, start, stop, channel_id)"

internal fun programmeInsertSql(): String =
    "INSERT OR REPLACE INTO programme" +
        "(channel_id, start, stop, normalized_title, title, sub_title, descr, category, icon) " +
        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"

/**
 * SQLite store for the parsed guide. Rows stay on disk and are read on demand.
 *
 * Tables:
 *  - `guide_channel`: id + icon for every guide row.
 *  - `guide_name`: normalized and simplified display/id aliases for each channel,
 *    used to match playlist channels to guide channels.
 *  - `programme`: channel key, timestamps, normalized and raw title, optional fields.
 *  - `meta`: key/value pairs, including the longest programme span.
 */
class EpgStore(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    init {
        // A full guide replacement is staged in the write-ahead log.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE guide_channel(
                id TEXT PRIMARY KEY,
                icon TEXT
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE guide_name(
                name TEXT NOT NULL,
                channel_id TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // Serves the name lookups in resolve and channelIdsForNames.
        db.execSQL("CREATE INDEX idx_guide_name ON guide_name(name)")
        db.execSQL(programmeTableSql())
        // Every programme query filters on channel_id first.
        db.execSQL("CREATE INDEX idx_programme_window ON programme(channel_id, stop)")
        db.execSQL(programmeExactTitleIndexSql())
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)")
    }

    /**
     * Creates the `guide_name(channel_id, name)` index on every writable open, so a
     * database created without it picks it up in place.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // A read-only handle cannot write schema.
        if (db.isReadOnly) return
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_guide_channel_name ON guide_name(channel_id, name)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change discards the whole guide. It is rebuilt on the next import.
        db.execSQL("DROP TABLE IF EXISTS guide_channel")
        db.execSQL("DROP TABLE IF EXISTS guide_name")
        db.execSQL("DROP TABLE IF EXISTS programme")
        db.execSQL("DROP TABLE IF EXISTS meta")
        onCreate(db)
        // The schema was rebuilt empty, so a cached span from the dropped guide must not be
        // reused.
        forgetLongest()
    }

    /** Writes guide rows inside a [replaceAll] transaction. */
    inner class Writer(
        private val db: SQLiteDatabase,
        /** Whether [commitStep] may run here — only the stepwise import sets it. */
        private val inSteps: Boolean,
    ) {
        private val channelStmt = db.compileStatement(
            "INSERT OR REPLACE INTO guide_channel(id, icon) VALUES(?, ?)",
        )
        /**
         * Plain INSERT with no unique constraint, so a channel id seen twice adds its aliases
         * again.
         */
        private val nameStmt = db.compileStatement(
            "INSERT INTO guide_name(name, channel_id) VALUES(?, ?)",
        )
        private val programmeStmt = db.compileStatement(programmeInsertSql())

        /**
         * Counts calls, so a repeated id that replaced its earlier row is counted twice.
         */
        var channels = 0; private set
        var programmes = 0; private set
        /**
         * Never reset by commitStep, so each step records the longest span over every programme
         * written in this import. It starts at 0, so a stop before start never lowers it.
         */
        var longestMs = 0L; private set
        /** Rows written since the last [commitStep] — the "is there anything to lose?" test. */
        var hasPending = false; private set
        /** False only between a step's commit and the begin of the next transaction. */
        internal var inTransaction = true; private set

        fun channel(c: XmltvChannel) {
            channelStmt.clearBindings()
            channelStmt.bindString(1, c.id)
            // After clearBindings an unbound slot is NULL, so a missing icon is stored as NULL.
            c.icon?.let { channelStmt.bindString(2, it) }
            channelStmt.executeInsert()
            channels++
            hasPending = true
            // The linked set removes repeats within one channel and keeps the id-derived keys
            // first. Empty keys are dropped, so a blank name never becomes an alias.
            linkedSetOf<String>().apply {
                add(EpgKeys.normalize(c.id)); add(EpgKeys.simplify(c.id))
                c.names.forEach { add(EpgKeys.normalize(it)); add(EpgKeys.simplify(it)) }
            }.filter(String::isNotEmpty).forEach { name ->
                nameStmt.clearBindings()
                nameStmt.bindString(1, name)
                nameStmt.bindString(2, c.id)
                nameStmt.executeInsert()
            }
        }

        fun programme(p: XmltvProgramme) {
            programmeStmt.clearBindings()
            programmeStmt.bindString(1, p.channelId)
            programmeStmt.bindLong(2, p.start)
            programmeStmt.bindLong(3, p.stop)
            programmeStmt.bindString(4, EpgTitleNormalizer.normalize(p.title))
            programmeStmt.bindString(5, p.title)
            p.subTitle?.let { programmeStmt.bindString(6, it) }
            p.description?.let { programmeStmt.bindString(7, it) }
            p.category?.let { programmeStmt.bindString(8, it) }
            p.icon?.let { programmeStmt.bindString(9, it) }
            programmeStmt.executeInsert()
            programmes++
            hasPending = true
            // For example, start 1_000 and stop 4_600_000 give a span of 4_599_000 ms.
            val span = p.stop - p.start
            if (span > longestMs) longestMs = span
        }

        /**
         * Commit the rows written so far and start a fresh transaction.
         *
         * The longest-span meta is re-written inside the *closing* transaction, so a
         * cancelled stepwise import leaves it consistent with the rows committed so far.
         */
        fun commitStep(onCommitted: () -> Unit) {
            // Throws IllegalStateException in a one-shot import, whose single transaction must not
            // be split.
            check(inSteps) { "commitStep outside a stepwise import" }
            putMeta(db, META_LONGEST, longestMs.toString())
            db.setTransactionSuccessful()
            // Cleared before endTransaction so replaceAll's finally never ends this
            // transaction a second time.
            inTransaction = false
            db.endTransaction()
            // Readers may have cached the previous span. Clearing it makes them re-read the value
            // this step just committed.
            forgetLongest()
            hasPending = false
            // If this throws, inTransaction is still false and no new transaction was begun, so
            // replaceAll's finally ends nothing. Steps already committed stay on disk.
            onCommitted()
            db.beginTransaction()
            inTransaction = true
        }

        internal fun close() {
            channelStmt.close()
            nameStmt.close()
            programmeStmt.close()
        }
    }

    /**
     * Empty the guide tables, fill them via [block], then record the longest programme
     * span and the given [meta] entries, all in one transaction.
     *
     * [inSteps] lets the writer commit mid-flight ([Writer.commitStep]); it also deletes
     * the given [meta] keys and the longest-span key up front.
     */
    fun <T> replaceAll(
        meta: Map<String, String>,
        inSteps: Boolean = false,
        block: (Writer) -> T,
    ): T {
        val db = writableDatabase
        db.beginTransaction()
        val writer = Writer(db, inSteps)
        return try {
            db.execSQL("DELETE FROM programme")
            db.execSQL("DELETE FROM guide_name")
            db.execSQL("DELETE FROM guide_channel")
            // After the first step commits, the deletions above are visible. Removing these keys
            // stops the old guide's meta from describing a partly replaced guide. In one-shot mode
            // a failure rolls everything back, so the old keys stay valid.
            if (inSteps) {
                (meta.keys + META_LONGEST).forEach { db.execSQL("DELETE FROM meta WHERE k = ?", arrayOf(it)) }
            }
            // If [block] throws, setTransactionSuccessful is skipped and endTransaction in finally
            // rolls back the open transaction. Only rows from earlier commitStep calls survive.
            val result = block(writer)
            // META_LONGEST is always written for the guide this transaction built.
            putMeta(db, META_LONGEST, writer.longestMs.toString())
            for ((k, v) in meta) putMeta(db, k, v)
            db.setTransactionSuccessful()
            result
        } finally {
            // Statements are closed before the transaction ends, on success and failure alike.
            writer.close()
            // Writer.commitStep clears the flag before its own endTransaction.
            if (writer.inTransaction) db.endTransaction()
            // Reset to UNKNOWN on every path, so the next read goes back to meta.
            forgetLongest()
        }
    }

    private fun putMeta(db: SQLiteDatabase, key: String, value: String) {
        db.execSQL("INSERT OR REPLACE INTO meta(k, v) VALUES(?, ?)", arrayOf(key, value))
    }

    /** KV write outside a [replaceAll] block. */
    fun setMeta(key: String, value: String) {
        val values = ContentValues().apply {
            put("k", key)
            put("v", value)
        }
        writableDatabase.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun meta(key: String): String? = readableDatabase
        .rawQuery("SELECT v FROM meta WHERE k = ?", arrayOf(key))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /** Cached longest programme span, or [UNKNOWN_LONGEST] until it is read from `meta`. */
    @Volatile private var cachedLongestMs: Long = UNKNOWN_LONGEST

    /**
     * Bumped on every write that forgets the cached span; a read publishes its value
     * only if the epoch did not change meanwhile.
     */
    private val longestLock = Any()
    private var longestEpoch = 0

    private fun forgetLongest() {
        synchronized(longestLock) {
            // The bump and the reset happen under the same lock the reader uses to publish, so a
            // stale read cannot overwrite this reset.
            longestEpoch++
            cachedLongestMs = UNKNOWN_LONGEST
        }
    }

    private fun longestProgrammeMs(): Long {
        // Fast path: the volatile field is read without taking the lock.
        cachedLongestMs.takeIf { it != UNKNOWN_LONGEST }?.let { return it }
        // The epoch is read before meta, so a forgetLongest that runs between the two reads is
        // detected below.
        val epoch = synchronized(longestLock) { longestEpoch }
        // A missing or unparsable value falls back to half a day.
        val guide = meta(META_LONGEST)?.toLongOrNull() ?: DEFAULT_LONGEST_MS
        // Clamped so a corrupt value cannot make the query window unbounded or negative.
        val value = guide.coerceIn(0L, MAX_LONGEST_MS)
        // Publish only if no write forgot the span during the read.
        synchronized(longestLock) { if (longestEpoch == epoch) cachedLongestMs = value }
        return value
    }

    /**
     * All match keys for one channel: normalized tvg-id, tvg-name and name, then
     * simplified tvg-name and name, without empty or repeated keys.
     */
    fun matchCandidates(tvgId: String?, tvgName: String?, name: String): List<String> =
        listOf(
            EpgKeys.normalize(tvgId),
            EpgKeys.normalize(tvgName),
            EpgKeys.normalize(name),
            EpgKeys.simplify(tvgName),
            EpgKeys.simplify(name),
        ).filter { it.isNotEmpty() }.distinct()

    /**
     * Map a raw channel to its guide channel id, or null when nothing matches.
     * Tried in the order of [matchCandidates].
     */
    fun resolve(tvgId: String?, tvgName: String?, name: String): String? {
        val db = readableDatabase
        // The first candidate with any alias row wins. Within one candidate, LIMIT 1 has no ORDER
        // BY, so when several channels share a name, the query does not fix which id comes back.
        for (candidate in matchCandidates(tvgId, tvgName, name)) {
            val id = db.rawQuery(
                "SELECT channel_id FROM guide_name WHERE name = ? LIMIT 1",
                arrayOf(candidate),
            ).use { if (it.moveToFirst()) it.getString(0) else null }
            if (id != null) return id
        }
        return null
    }

    fun nowNext(channelId: String, at: Long): NowNext {
        val db = readableDatabase
        // NOW is the latest programme starting at or before [at], but only if it is
        // still running; NEXT is the first programme starting after [at].
        val current = db.rawQuery(
            "SELECT start, stop, title, sub_title, descr, category, icon " +
                "FROM programme WHERE channel_id = ? AND start <= ? " +
                "ORDER BY start DESC LIMIT 1",
            arrayOf(channelId, at.toString()),
        ).use { if (it.moveToFirst()) programme(it, channelId) else null }
        val upcoming = db.rawQuery(
            "SELECT start, stop, title, sub_title, descr, category, icon " +
                "FROM programme WHERE channel_id = ? AND start > ? ORDER BY start LIMIT 1",
            arrayOf(channelId, at.toString()),
        ).use { if (it.moveToFirst()) programme(it, channelId) else null }
        // A programme ending exactly at [at] is not current, and a gap in the schedule gives a
        // null NOW even when NEXT exists.
        return NowNext(current?.takeIf { it.stop > at }, upcoming)
    }

    /**
     * Takes the [limit] most recently started programmes that have already ended, then reverses
     * them to oldest first. Endings at 10:00, 11:00, 12:00 and 13:00 with limit 3 give 11:00,
     * 12:00, 13:00.
     */
    fun previous(channelId: String, now: Long, limit: Int = 3): List<Programme> =
        readableDatabase
            .rawQuery(
                "SELECT start, stop, title, sub_title, descr, category, icon " +
                    "FROM programme WHERE channel_id = ? AND stop <= ? " +
                    "ORDER BY start DESC LIMIT ?",
                arrayOf(channelId, now.toString(), limit.toString()),
            )
            .use { readProgrammes(it, channelId).reversed() }

    /**
     * Half-open overlap: a 10:00–11:00 programme is excluded from a range starting at 11:00.
     */
    fun range(channelId: String, from: Long, to: Long): List<Programme> = readableDatabase
        .rawQuery(
            "SELECT start, stop, title, sub_title, descr, category, icon " +
                "FROM programme WHERE channel_id = ? AND stop > ? AND start < ? ORDER BY start",
            arrayOf(channelId, from.toString(), to.toString()),
        )
        .use { readProgrammes(it, channelId) }

    fun icon(channelId: String): String? = readableDatabase
        .rawQuery("SELECT icon FROM guide_channel WHERE id = ? LIMIT 1", arrayOf(channelId))
        .use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    /** True when no programme rows are stored. */
    fun isEmpty(): Boolean = readableDatabase
        .rawQuery("SELECT 1 FROM programme LIMIT 1", null)
        .use { !it.moveToFirst() }

    /** (guide channels, programmes). */
    fun guideCounts(): Pair<Int, Int> {
        val db = readableDatabase
        // The table name is interpolated, and it is only ever one of the two literals below.
        fun count(table: String) = db.rawQuery("SELECT COUNT(*) FROM $table", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
        return count("guide_channel") to count("programme")
    }

    /**
     * For each key: the programme airing at [at] and the next one starting within
     * [NEXT_WINDOW_MS] after it. Keys are queried in chunks of [KEYS_PER_QUERY]; the
     * lookback for the current programme is bounded by the longest programme span.
     */
    suspend fun nowNext(keys: Collection<String>, at: Long): Map<String, NowNext> {
        val current = HashMap<String, Programme>()
        val upcoming = HashMap<String, Programme>()
        val db = readableDatabase
        val ctx = currentCoroutineContext()

        val longestMs = longestProgrammeMs()
        // Empty and repeated keys are dropped. With 900 keys per chunk plus at most four bounds, a
        // query binds at most 904 parameters, under SQLite's long-standing default cap of 999.
        for (chunk in keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY)) {
            ctx.ensureActive()
            // The lower start bound is exclusive: at = 20:00 with a 3 h span scans starts after
            // 17:00. A programme starting exactly at 17:00 and lasting 3 h ends at 20:00 and fails
            // stop > at anyway, so nothing is lost.
            db.rawQuery(
                currentSql(chunk.size),
                windowArgs(chunk, at - longestMs, at, at),
            ).use { query ->
                var scanned = 0
                while (query.moveToNext()) {
                    // Cancellation is checked once per 256 rows, so long scans stay responsive
                    // without checking every row.
                    if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
                    val key = query.getString(0)
                    // Later rows for the same key overwrite earlier ones, so the programme with
                    // the latest start at or before [at] wins.
                    current[key] = programme(query, displayKey = key, offset = 1)
                }
            }
            ctx.ensureActive()
            // Rows come in start order, so the first one per key is the next programme.
            db.rawQuery(
                windowSql(chunk.size),
                windowArgs(chunk, at, at + NEXT_WINDOW_MS, at),
            ).use { query ->
                var scanned = 0
                while (query.moveToNext()) {
                    if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
                    val key = query.getString(0)
                    if (key !in upcoming) upcoming[key] = programme(query, displayKey = key, offset = 1)
                }
            }
        }

        // Keys with only a next programme get a null NOW. Keys with neither are left out of the
        // map entirely.
        val out = HashMap<String, NowNext>(current.size + upcoming.size)
        current.forEach { (key, now) -> out[key] = NowNext(now, upcoming[key]) }
        upcoming.forEach { (key, next) -> out.putIfAbsent(key, NowNext(null, next)) }
        return out
    }

    /**
     * Programmes overlapping [from, to), grouped by channel key, in start order within
     * each group.
     */
    suspend fun range(keys: Collection<String>, from: Long, to: Long): Map<String, List<Programme>> {
        val out = HashMap<String, MutableList<Programme>>()
        val db = readableDatabase
        val ctx = currentCoroutineContext()

        val longestMs = longestProgrammeMs()
        for (chunk in keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY)) {
            ctx.ensureActive()
            // Starts after from - longestMs: from = 20:00 with a 3 h span scans programmes
            // starting after 17:00. The stop bound drops those that ended by [from].
            db.rawQuery(
                windowSql(chunk.size),
                windowArgs(chunk, from - longestMs, to, from),
            ).use { query ->
                var scanned = 0
                while (query.moveToNext()) {
                    if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
                    val key = query.getString(0)
                    out.getOrPut(key) { ArrayList(16) }.add(programme(query, displayKey = key, offset = 1))
                }
            }
        }
        return out
    }

    /** Up to [limit] programmes overlapping [from, to) across [keys], merged by [mergeLimitedProgrammes]. */
    suspend fun limitedRange(
        keys: Collection<String>,
        from: Long,
        to: Long,
        limit: Int,
    ): List<Programme> {
        if (keys.isEmpty() || limit <= 0 || to <= from) return emptyList()
        val parts = ArrayList<List<Programme>>()
        val db = readableDatabase
        val ctx = currentCoroutineContext()
        val longestMs = longestProgrammeMs()
        for (chunk in keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY)) {
            ctx.ensureActive()
            // Each chunk yields its own list. Ordering and trimming across chunks happen in
            // mergeLimitedProgrammes.
            val args = windowArgs(chunk, from - longestMs, to, from, limit.toLong())
            val rows = db.rawQuery(limitedWindowSql(chunk.size), args).use { query ->
                var scanned = 0
                buildList(limit) { while (query.moveToNext()) {
                    if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
                    val key = query.getString(0)
                    add(programme(query, displayKey = key, offset = 1))
                } }
            }
            parts.add(rows)
            ctx.ensureActive()
        }
        return mergeLimitedProgrammes(parts, from, to, limit)
    }

    /**
     * Up to [limit] programmes whose normalized title matches [titleKey] and that overlap
     * [from, to); a null [keys] searches every channel. With [futureOnly] there is no
     * lookback before [from].
     */
    suspend fun exactTitleLimitedRange(
        keys: Collection<String>?,
        titleKey: String,
        from: Long,
        to: Long,
        limit: Int,
        futureOnly: Boolean = false,
    ): List<Programme> {
        if (titleKey.isEmpty() || limit <= 0 || to <= from) return emptyList()
        // A non-null empty collection means no channels and returns nothing, while null searches
        // every channel. Keys that are all empty strings produce no chunks and also return
        // nothing.
        if (keys != null && keys.isEmpty()) return emptyList()
        val db = readableDatabase
        val ctx = currentCoroutineContext()
        // With futureOnly the lower start bound is [from] itself, so programmes already running at
        // [from] are not looked back for.
        val longestMs = if (futureOnly) 0L else longestProgrammeMs()
        val parts = ArrayList<List<Programme>>()
        // A null chunk makes a single query over all channels.
        if (keys == null) readChunk(ctx, titleKey, from, longestMs, to, limit, db, parts, null)
        else keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY).forEach {
            readChunk(ctx, titleKey, from, longestMs, to, limit, db, parts, it)
        }
        return mergeLimitedProgrammes(parts, from, to, limit)
    }

    private fun readChunk(
        ctx: CoroutineContext,
        titleKey: String,
        from: Long,
        longestMs: Long,
        to: Long,
        limit: Int,
        db: SQLiteDatabase,
        parts: ArrayList<List<Programme>>,
        chunk: List<String>?,
    ) {
        ctx.ensureActive()
        val args = exactTitleWindowArgs(titleKey, chunk, from - longestMs, to, from, limit)
        val rows = db.rawQuery(exactTitleLimitedWindowSql(chunk?.size), args).use { query ->
            var scanned = 0
            buildList(limit) { while (query.moveToNext()) {
                if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
                val key = query.getString(0)
                add(programme(query, displayKey = key, offset = 1))
            } }
        }
        parts.add(rows)
        ctx.ensureActive()
    }

    /**
     * One page of programmes titled [titleKey] within [from, to), continuing after the
     * [after] (start, channel) cursor when given; at most 256 rows per page.
     */
    suspend fun futureTitlePage(
        titleKey: String,
        from: Long,
        to: Long,
        after: Pair<Long, String>?,
        batchSize: Int,
        channelKeys: List<String>? = null,
    ): List<Programme> {
        if (titleKey.isEmpty() || to <= from || batchSize <= 0) return emptyList()
        if (channelKeys != null && channelKeys.isEmpty()) return emptyList()
        val ctx = currentCoroutineContext()
        ctx.ensureActive()
        // Argument order must follow the placeholders: three title bounds, the lower start bound,
        // to, from, the channel keys, then the four cursor values, then the page size. A string
        // sorting at or after "$titleKey " and before "$titleKey!" starts with titleKey and a
        // space, since '!' directly follows ' ' in code order. The lookback here is a fixed 12 h,
        // not the stored longest span.
        // The page never exceeds 256 rows, whatever [batchSize] asks for.
        val pageSize = batchSize.coerceAtMost(256)
        val chunks: List<List<String>?> = channelKeys?.distinct()?.chunked(KEYS_PER_QUERY) ?: listOf(null)
        val parts = chunks.map { chunk ->
            val args = arrayListOf(titleKey, "$titleKey ", "$titleKey!", (from - LIVE_LOOKBACK_MS).toString(), to.toString(), from.toString())
            chunk?.let(args::addAll)
            after?.let { cursor ->
                args += listOf(cursor.first.toString(), cursor.first.toString(), cursor.first.toString(), cursor.second)
            }
            args += pageSize.toString()
            readableDatabase
                .rawQuery(futureTitlePageSql(after != null, chunk?.size ?: 0), args.toTypedArray())
                .use { query ->
                    var scanned = 0
                    buildList { while (query.moveToNext()) { if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
                            add(programme(query, displayKey = query.getString(0), offset = 1)) } }
                        .also { ctx.ensureActive() }
                }
        }
        return mergeLimitedProgrammes(parts, from, to, pageSize)
    }

    suspend fun namesForGuideIds(keys: Collection<String>): Map<String, List<String>> {
        val out = HashMap<String, MutableList<String>>()
        val ctx = currentCoroutineContext()
        for (chunk in keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY)) {
            ctx.ensureActive()
            readableDatabase.rawQuery(
                "SELECT channel_id, name FROM guide_name WHERE channel_id IN (${placeholders(chunk.size)})",
                chunk.toTypedArray(),
            ).use { query ->
                while (query.moveToNext()) out.getOrPut(query.getString(0)) { ArrayList() }.add(query.getString(1))
            }
        }
        return out
    }

    suspend fun icons(keys: Collection<String>): Map<String, String> {
        val out = HashMap<String, String>()
        val db = readableDatabase
        val ctx = currentCoroutineContext()
        for (chunk in keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY)) {
            ctx.ensureActive()
            db.rawQuery(
                "SELECT id, icon FROM guide_channel WHERE id IN (${placeholders(chunk.size)}) AND icon IS NOT NULL AND icon <> ''",
                chunk.toTypedArray(),
            ).use { query ->
                while (query.moveToNext()) out[query.getString(0)] = query.getString(1)
            }
        }
        return out
    }

    /** First aliasing guide channel for given channel names. */
    suspend fun channelIdsForNames(names: Collection<String>): Map<String, String> {
        val out = HashMap<String, String>()
        val db = readableDatabase
        val ctx = currentCoroutineContext()
        for (chunk in names.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY)) {
            ctx.ensureActive()
            db.rawQuery(
                "SELECT name, channel_id FROM guide_name WHERE name IN (${placeholders(chunk.size)})",
                chunk.toTypedArray(),
            ).use { query ->
                while (query.moveToNext()) {
                    val name = query.getString(0)
                    // Only the first row per name is kept. Without ORDER BY, which channel that is
                    // among several sharing the name is not fixed.
                    if (name !in out) out[name] = query.getString(1)
                }
            }
        }
        return out
    }

    /**
     * Bounds bind in this order: exclusive lower start, exclusive upper start, exclusive lower
     * stop.
     */
    private fun windowSql(keyCount: Int): String =
        "SELECT channel_id, start, stop, title, sub_title, descr, category, icon " +
            "FROM programme WHERE channel_id IN (${placeholders(keyCount)}) " +
            "AND start > ? AND start < ? AND stop > ? ORDER BY channel_id, start"

    // Rows come in start order, so the last one per key is the current programme.
    private fun currentSql(keyCount: Int): String =
        "SELECT channel_id, start, stop, title, sub_title, descr, category, icon " +
            "FROM programme WHERE channel_id IN (${placeholders(keyCount)}) " +
            "AND start > ? AND start <= ? AND stop > ? ORDER BY channel_id, start"

    /**
     * Keys come first and bounds after, matching the placeholder order in the SQL.
     */
    private fun windowArgs(chunk: List<String>, vararg bounds: Long): Array<String> {
        val args = ArrayList<String>(chunk.size + bounds.size)
        args.addAll(chunk)
        for (bound in bounds) args.add(bound.toString())
        return args.toTypedArray()
    }

    /**
     * chunked never yields an empty list, so this never produces "IN ()".
     */
    private fun placeholders(count: Int): String = List(count) { "?" }.joinToString(",")

    private fun forEachKeyChunk(keys: Collection<String>, block: (List<String>) -> Unit) {
        keys.filter(String::isNotEmpty).distinct().chunked(KEYS_PER_QUERY).forEach(block)
    }

    /** Walk a query, checking for cancellation every [ROWS_PER_CANCEL_CHECK] rows. */
    private inline fun Cursor.forEachRow(
        ctx: CoroutineContext,
        block: (channelId: String) -> Unit,
    ) {
        var scanned = 0
        while (moveToNext()) {
            if (++scanned % ROWS_PER_CANCEL_CHECK == 0) ctx.ensureActive()
            block(getString(0))
        }
    }

    private fun readProgrammes(
        cursor: android.database.Cursor,
        channelId: String,
    ): List<Programme> = ArrayList<Programme>(4).apply {
        while (cursor.moveToNext()) add(programme(cursor, channelId))
    }

    /**
     * Columns from [offset] on are start, stop, title, sub_title, descr, category, icon. Offset 1
     * skips a leading channel_id. The optional columns are checked with isNull, so they come back
     * as null rather than as a value.
     */
    private fun programme(
        cursor: android.database.Cursor,
        displayKey: String,
        offset: Int = 0,
    ): Programme = Programme(
        channelId = displayKey,
        start = cursor.getLong(offset),
        stop = cursor.getLong(offset + 1),
        title = cursor.getString(offset + 2),
        subTitle = cursor.takeIf { !it.isNull(offset + 3) }?.getString(offset + 3),
        description = cursor.takeIf { !it.isNull(offset + 4) }?.getString(offset + 4),
        category = cursor.takeIf { !it.isNull(offset + 5) }?.getString(offset + 5),
        icon = cursor.takeIf { !it.isNull(offset + 6) }?.getString(offset + 6),
    )

    private companion object {
        const val DB_NAME = "epg.db"
        const val DB_VERSION = 3

        /** Lookback used when no valid longest span is stored: half a day. */
        const val DEFAULT_LONGEST_MS = 12L * 60 * 60 * 1000
        const val META_LONGEST = "longest_programme_ms"
        /** Horizon for the next-programme lookup. */
        const val NEXT_WINDOW_MS = 12L * 60 * 60 * 1000
        /** Keys bound per query. */
        const val KEYS_PER_QUERY = 900
        const val LIVE_LOOKBACK_MS = 12L * 60 * 60 * 1_000
        /** Upper clamp for the stored longest span. */
        const val MAX_LONGEST_MS = 7L * 24 * 60 * 60 * 1_000
        // Stored spans are clamped to zero or more, so -1 never collides with a real value.
        const val UNKNOWN_LONGEST = -1L
        /** Rows read between cancellation checks. */
        const val ROWS_PER_CANCEL_CHECK = 256
    }
}
