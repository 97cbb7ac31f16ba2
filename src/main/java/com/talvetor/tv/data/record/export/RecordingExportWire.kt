/*
 * Checks a server grant map against an exact key set, value types and bounds, and turns it into a
 * RecordingExportTarget; submit then combines that target with an artifact, a display name and a
 * request id into a flat request map. The target from target supplies the token and byte limit
 * that submit checks and sends. A failed check throws IllegalArgumentException, and a value of the
 * wrong type throws ClassCastException from the casts.
 */
package com.talvetor.tv.data.record.export

import java.security.MessageDigest

/**
 * Validates the export grant received from the server and builds the submit request map.
 */
object RecordingExportWire {
    fun target(data: Map<String, Any?>, nonce: String, now: Long): RecordingExportTarget {
        require(data.keys == setOf("apiVersion", "nonce", "grantToken", "backend", "label",
            "expiresAtMillis", "sourceGeneration", "maxBytes"))
        // The version must be the Int 1, so a Long 1 fails this equality.
        require(data["apiVersion"] == 1 && data["nonce"] == nonce &&
            data["backend"] in setOf("YANDEX", "SMB"))
        val token = data["grantToken"] as String
        require(token.matches(Regex("[0-9a-f]{64}")))
        // Reject control characters and bound the label length.
        val label = data["label"] as String
        require(label.length <= 120 && label.none(Char::isISOControl))
        val expires = data["expiresAtMillis"] as Long
        val generation = data["sourceGeneration"] as Long
        val maxBytes = data["maxBytes"] as Long
        // The expiry may be at most 24 hours ahead, which is 86,400,000 ms; maxBytes must be from
        // 1 to 64 shl 30, which is 68,719,476,736.
        require(expires > now && expires - now <= 24L * 60 * 60_000 && generation >= 0 &&
            maxBytes in 1..(64L shl 30))
        return RecordingExportTarget(token, expires, generation, maxBytes)
    }

    /** Portable-first: control characters/Unicode format characters and common Windows-reserved
        names are rejected. */
    fun safeName(name: String): Boolean {
        // The byte limit also counts multi-byte characters, so 100 three-byte characters make 300
        // bytes and are rejected.
        if (name.isEmpty() || name.length > 120 || name.toByteArray(Charsets.UTF_8).size > 240 || name != name.trim()
            || name.startsWith(".") || name.endsWith(".")) return false
        if (name.any { it < ' ' || it == '\u007f' || it in "/\\:%?*\"<>|" ||
            it.isSurrogate() || Character.getType(it) == Character.FORMAT.toInt() }) return false
        // The whole name must match, so "nul.txt" is rejected but "console" passes.
        return !name.matches(Regex("(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(?:\\..*)?"))
    }

    fun submit(
        artifact: RecordingArtifact,
        target: RecordingExportTarget,
        name: String,
        requestId: String,
    ): Map<String, Any> {
        // The artifact must fit within the grant's byte limit.
        require(safeName(name) && artifact.size in 1..target.maxBytes &&
            requestId.matches(Regex("[0-9a-f]{32}")))
        // Request key: hex SHA-256 of the artifact id followed by the grant token.
        val key = MessageDigest.getInstance("SHA-256")
            .digest((artifact.id + target.token).toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return mapOf(
            "apiVersion" to 1,
            "requestId" to requestId,
            "grantToken" to target.token,
            "requestKey" to key,
            "sourceUri" to artifact.uri,
            "displayName" to name,
            "mime" to artifact.mime,
            "size" to artifact.size,
            "sha256" to artifact.sha256,
        )
    }
}
