package com.talvetor.tv.ui

// Timings in milliseconds.
private const val LAUNCHER_WAIT_MS = 15_000L

private const val TIMESHIFT_COMMIT_MS = 500L

/**
 * 100 ms longer than TIMESHIFT_COMMIT_MS.
 */
private const val ZAP_COMMIT_MS = 600L
