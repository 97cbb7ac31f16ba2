/*
 * Static helpers that build a Notification.Builder bound to a channel id and a NotificationChannel
 * from id, name and importance; both constructors require API 26 or later.
 */
package com.talvetor.tv.ui

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

object PinDialogKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createBuilder(context: Context, str: String): Notification.Builder {
        return Notification.Builder(context, str)
    }

    @JvmStatic
    fun createChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun placeholder() {
    }

    @JvmStatic
    fun placeholder1() {
    }
}
