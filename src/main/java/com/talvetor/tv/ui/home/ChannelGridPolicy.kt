/*
 * Defines the fixed 5-column, 4-row channel grid: move maps an index and direction to a new index
 * or to a sentinel for leaving the grid, and cell splits the available space into cell sizes.
 */
package com.talvetor.tv.ui.home

import kotlin.math.floor

object ChannelGridPolicy {
    const val COLUMNS = 5
    const val ROWS = 4

    // Returned by move when focus leaves the grid to the left or to the top.
    const val RAIL = -1
    const val TABS = -2

    enum class Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    fun move(
        index: Int,
        count: Int,
        direction: Direction
    ): Int = when (direction) {
        Direction.LEFT -> if (index % COLUMNS == 0) RAIL else index - 1
        Direction.RIGHT -> if (index % COLUMNS == COLUMNS - 1 || index == count - 1) {
            index
        } else {
            index + 1
        }

        Direction.UP -> if (index < COLUMNS) TABS else index - COLUMNS
        // With 12 channels, DOWN from 9 is on row 1 while the last row is 2, giving min(14, 11) =
        // 11.
        Direction.DOWN -> {
            val row = index / COLUMNS
            val last = (count - 1) / COLUMNS
            if (row == last) index else (index + COLUMNS).coerceAtMost(count - 1)
        }
    }

    fun cell(width: Float, height: Float, gap: Float): GridCellSize {
        // Gaps sit only between cells, so width 1000 with gap 20 gives (1000 - 80) / 5 = 184.
        val usableWidth = width - (gap * (COLUMNS - 1))
        val usableHeight = height - (gap * (ROWS - 1))
        return GridCellSize(
            width = floor(usableWidth / COLUMNS).coerceAtLeast(0f),
            height = floor(usableHeight / ROWS).coerceAtLeast(0f)
        )
    }
}
