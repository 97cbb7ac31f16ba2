/*
 * Handles the result of the target-chooser activity. A non-OK result calls state.cancelChoice()
 * and release(), shows a notice and returns. Otherwise the reply must carry only extras. Those
 * extras are traced and turned into an export target by RecordingExportWire.target, checked
 * against state.nonce and the current time. Any exception is traced by class name and routed to
 * fail().
 */
package com.talvetor.tv.data.record.export

import android.app.Activity
import androidx.activity.result.ActivityResult

internal suspend fun HomeRecordingExportActivity.handleChooserResult(result: ActivityResult) {
    try {
        if (result.resultCode != Activity.RESULT_OK) {
            state.cancelChoice()
            release()
            show("Копирование отменено. Оригинал сохранён")
            return
        }
        chooseTracePhase = "RESULT_SHAPE"
        // The chooser must answer with extras only, never with a URI or clip data.
        check(
            artifact != null &&
                result.data?.data == null &&
                result.data?.clipData == null,
        )
        val resultMap = result.data?.extras?.toValues().orEmpty()
        chooseTracePhase = "TARGET_VALIDATE"
        // now is read once and shared by the trace's expiry check and by target(), so both judge
        // expiry against the same instant.
        val now = System.currentTimeMillis()
        chooseTrace(
            "resultCode=${result.resultCode} keysExact=${resultMap.keys == setOf("apiVersion", "nonce", "grantToken", "backend", "label", "expiresAtMillis", "sourceGeneration", "maxBytes")} " +
                "nonceMatches=${resultMap["nonce"] == state.nonce} " +
                "expiryFuture=${(resultMap["expiresAtMillis"] as? Long)?.let { it > now }} " +
                "types=${listOf("apiVersion", "nonce", "grantToken", "backend", "label", "expiresAtMillis", "sourceGeneration", "maxBytes").joinToString(",") { key -> "$key:${resultMap[key]?.javaClass?.simpleName ?: "null"}" }}",
        )
        // Any rejection here throws, and the catch below sends it to fail() without touching
        // target.
        val exportTarget = RecordingExportWire.target(resultMap, state.nonce, now)
        chooseTracePhase = "CURRENT_VALIDATE"
        // target is assigned and choiceAccepted() is called only after checkCurrent() returns, so
        // a throw there leaves target as it was and submit() is never reached.
        checkCurrent()
        target = exportTarget
        state.choiceAccepted()
        submit()
    } catch (e: Exception) {
        // Only class names reach the trace, never exception messages or extra values.
        chooseTrace("failure class=${e.javaClass.simpleName} cause=${e.cause?.javaClass?.simpleName ?: "none"}")
        fail()
    }
}
