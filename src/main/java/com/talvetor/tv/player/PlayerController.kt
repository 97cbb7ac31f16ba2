package com.talvetor.tv.player

/**
 * Four hours: 4 × 60 × 60 × 1000 = 14,400,000 ms.
 */
private const val TIMESHIFT_WINDOW_MS = 4L * 60 * 60 * 1000
