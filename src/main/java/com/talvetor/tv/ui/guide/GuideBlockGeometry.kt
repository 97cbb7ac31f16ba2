package com.talvetor.tv.ui.guide

/**
 * Visual geometry for one guide block.
 */
data class GuideBlockGeometry(val visualWidthDp: Float, val showTitle: Boolean, val showStartTime: Boolean)
