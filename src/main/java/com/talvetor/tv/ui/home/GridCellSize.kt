package com.talvetor.tv.ui.home

/**
 * Размер карточки.
 */
data class GridCellSize(
    val width: Float,
    val height: Float,
)
