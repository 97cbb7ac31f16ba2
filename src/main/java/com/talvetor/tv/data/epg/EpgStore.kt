package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Programme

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
        .sortedWith(compareBy<Programme> { it.start }.thenBy { it.channelKey })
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
