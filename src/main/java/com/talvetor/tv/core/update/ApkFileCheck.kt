/*
 * Checks a file against an expected byte size and SHA-256 hex string, returning false instead of
 * throwing on any failure.
 */
package com.talvetor.tv.core.update

import java.io.File
import java.security.MessageDigest

/** Сверяет размер и SHA-256 файла с ожидаемыми значениями. */
object ApkFileCheck {
    fun matches(file: File, sha256: String, size: Long): Boolean = runCatching {
        // The size check runs first, so a file of the wrong length is never hashed.
        if (!file.isFile || file.length() != size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1024 * 64); while (true) {
                val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n)
            }
        }
        // The digest is rendered as lowercase hex, and the expected value is trimmed and compared
        // ignoring case. An uppercase hash with a trailing newline therefore still matches.
        digest.digest().joinToString("") { "%02x".format(it) }
            .equals(sha256.trim(), ignoreCase = true)
    }.getOrDefault(false)
}
