/*
 * Handles the start-activity result after checkOwner() passes. The result counts as accepted only
 * when it is RESULT_OK with exactly four extras: apiVersion 1, the same startNonce and jobId, and
 * accepted=true, with no URI or clip data.
 */
package com.talvetor.tv.data.record.export

import android.app.Activity
import androidx.activity.result.ActivityResult

internal suspend fun HomeRecordingExportActivity.handleStarterResult(result: ActivityResult) {
    try {
        checkOwner()
        val resultMap = result.data?.extras?.toValues()
        val accepted = result.resultCode == Activity.RESULT_OK &&
            resultMap != null &&
            resultMap.keys == setOf("apiVersion", "nonce", "jobId", "accepted") &&
            resultMap["apiVersion"] == 1 &&
            resultMap["nonce"] == startNonce &&
            resultMap["jobId"] == jobId &&
            resultMap["accepted"] == true &&
            result.data?.data == null &&
            result.data?.clipData == null
        // Acceptance leads to poll(). Anything else calls cancelRemote() and shows a notice, and
        // any exception, including one from checkOwner(), goes to fail().
        if (accepted) poll() else {
            cancelRemote()
            show("Запуск отменён. Оригинал сохранён")
        }
    } catch (_: Exception) {
        fail()
    }
}
