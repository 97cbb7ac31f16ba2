/*
 * Broadcast receiver that, on any intent it gets, replaces the produced state's value with the
 * engine map AceEngine currently reports for the context.
 */
package com.talvetor.tv.ui.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.ProduceStateScope

import com.talvetor.tv.player.AceEngine

internal class AceEnginesReceiver(
    private val scope: ProduceStateScope<Map<String, String>>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        scope.value = AceEngine.availableEngines(context)
    }
}
