/*
 * Holds at most one remembered key press, shared across the process; remember replaces it, forget
 * clears it, and current returns it for matching later events.
 */
package com.talvetor.tv.ui.components

import android.view.KeyEvent

/**
 * A remembered key press, identified by its device, key code and down time.
 */
internal class OpeningPress private constructor(
    private val deviceId: Int,
    private val keyCode: Int,
    private val downTime: Long,
) {
    /**
     * A new press of the same key has a new down time, so it doesn't match.
     */
    fun matches(event: KeyEvent): Boolean =
        event.deviceId == deviceId && event.keyCode == keyCode && event.downTime == downTime

    companion object {
        private var latest: OpeningPress? = null

        fun remember(event: KeyEvent) {
            latest = OpeningPress(event.deviceId, event.keyCode, event.downTime)
        }

        fun current(): OpeningPress? = latest

        fun forget() {
            latest = null
        }
    }
}
