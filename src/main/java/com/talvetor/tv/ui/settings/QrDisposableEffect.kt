/*
 * Cleanup for a QR-related effect: on disposal it detaches the lifecycle observer, stops the LAN
 * input server and dismisses the dialog, skipping either of the last two when its state holds
 * null.
 */
package com.talvetor.tv.ui.settings

import android.app.AlertDialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.talvetor.tv.core.LanInputServer

internal class QrDisposableEffect(
    private val qrLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val qrServer: MutableState<LanInputServer?>,
    private val qrDialog: MutableState<AlertDialog?>
) : DisposableEffectResult {
    override fun dispose() {
        qrLifecycleOwner.lifecycle.removeObserver(observer)
        qrServer.value?.stop()
        qrDialog.value?.dismiss()
    }
}
