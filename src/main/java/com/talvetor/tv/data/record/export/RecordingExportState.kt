/*
 * Tracks one export through a string phase: CHOOSE becomes READY on an accepted choice, and READY
 * becomes SUBMIT once a payload is captured. stop and cancelChoice lead to CANCELLED, unknown to
 * UNKNOWN, and stop and unknown leave FINISHED untouched. The companion holds pure checks for a
 * verification reply, the trust relationship of two apps, and a receipt probe.
 */
package com.talvetor.tv.data.record.export

class RecordingExportState(val nonce: String) {
    private var phase = "CHOOSE"
    private var immutableSubmission: Map<String, Any?>? = null
    val finished get() = phase == "FINISHED"
    val mayContinue get() = phase !in setOf("CANCELLED", "UNKNOWN", "FINISHED")
    val canGrant get() = phase == "READY"
    fun stop() { if (!finished) phase = "CANCELLED" }
    fun finish() { phase = "FINISHED" }
    fun cancelChoice() { check(phase == "CHOOSE"); phase = "CANCELLED" }
    fun choiceAccepted() { check(phase == "CHOOSE"); phase = "READY" }
    /**
     * The payload is copied once, so every retry resends the same snapshot even if the caller's
     * map later changes.
     */
    fun submission(payload: Map<String, Any?>): Map<String, Any?> { check(phase == "READY"); immutableSubmission = payload.toMap(); phase = "SUBMIT"; return immutableSubmission!! }
    fun retrySubmission(): Map<String, Any?> { check(phase == "SUBMIT"); return immutableSubmission!! }
    fun unknown() { if (!finished) phase = "UNKNOWN" }

    companion object {
        /**
         * Success needs the echoed size and hash to equal the expected ones and a non-blank
         * receipt of at most 2,048 characters.
         */
        fun verified(reply: Map<String, Any?>, size: Long, sha256: String) =
            reply["state"] == "SUCCEEDED" && reply["verified"] == true &&
                reply["verifiedSize"] == size && reply["verifiedSha256"] == sha256 &&
                (reply["receipt"] as? String)?.isNotBlank() == true &&
                (reply["receipt"] as String).length <= 2_048

        fun trusted(
            tvUid: Int, homeUid: Int, tvIsolated: Boolean, homeIsolated: Boolean,
            tvSigner: String, homeSigner: String, permissionOwner: Boolean,
        ) = tvUid >= 0 && homeUid >= 0 && tvUid != homeUid && tvIsolated &&
            homeIsolated && tvSigner.isNotBlank() && tvSigner == homeSigner && permissionOwner

        /**
         * In the read phase the file must open with exactly the expected size; in any other phase
         * it must be unreadable with zero bytes.
         */
        fun probeReceipt(
            tvUid: Int,
            expectedHomeUid: Int,
            actualHomeUid: Int,
            phase: String,
            readable: Boolean,
            openedSize: Long,
            expectedSize: Long,
        ) = tvUid != expectedHomeUid && actualHomeUid == expectedHomeUid &&
            when (phase) {
                "read" -> readable && openedSize == expectedSize
                else -> !readable && openedSize == 0L
            }
    }
}
