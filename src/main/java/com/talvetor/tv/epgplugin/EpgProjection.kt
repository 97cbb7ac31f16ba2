/*
 * Maps full rows onto a requested column subset and builds matrix cursors whose columns match that
 * subset.
 */
package com.talvetor.tv.epgplugin

import android.database.MatrixCursor

internal class EpgProjection(
    private val all: Array<String>,
    projection: Array<out String>?,
) {
    /**
     * A null or empty projection selects every column of the full set, in its own order.
     */
    val columns: Array<String> =
        projection?.takeIf { it.isNotEmpty() }?.map { it }?.toTypedArray() ?: all
    /**
     * Holds each requested column's index in the full set, or -1 when the name is unknown.
     */
    private val source: IntArray = columns.map { all.indexOf(it) }.toIntArray()

    // Columns that are not part of the full set are returned as null.
    fun project(row: Array<out Any?>): Array<Any?> =
        Array(columns.size) { index: Int ->
            val sourceIndex = source[index]
            if (sourceIndex < 0) null else row[sourceIndex]
        }

    fun cursor(): MatrixCursor = MatrixCursor(columns)

    /**
     * Row values must follow the order of the full column set, not the projection.
     */
    fun add(cursor: MatrixCursor, vararg row: Any?) {
        cursor.addRow(project(row))
    }
}
