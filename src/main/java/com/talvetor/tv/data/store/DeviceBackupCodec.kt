package com.talvetor.tv.data.store

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * File form of a device backup: an 8-byte magic, the SHA-256 of the JSON payload, then the payload.
 * The 40-byte head plus the 1 MiB payload limit of [DeviceBackupSchema] gives 1,048,616 bytes.
 */
object DeviceBackupCodec {
    private val MAGIC = "GLBACKUP".toByteArray(Charsets.US_ASCII)
    private const val HASH_BYTES = 32
    const val HEAD_BYTES = 8 + HASH_BYTES

    fun encode(plain: ByteArray): ByteArray =
        MAGIC + MessageDigest.getInstance("SHA-256").digest(plain) + plain

    /** Returns the payload, or throws when the magic or the hash does not match. */
    fun decode(encoded: ByteArray): ByteArray {
        require(encoded.size >= HEAD_BYTES)
        require(encoded.copyOfRange(0, MAGIC.size).contentEquals(MAGIC))
        val hash = encoded.copyOfRange(MAGIC.size, HEAD_BYTES)
        val plain = encoded.copyOfRange(HEAD_BYTES, encoded.size)
        require(MessageDigest.isEqual(hash, MessageDigest.getInstance("SHA-256").digest(plain)))
        return plain
    }

    /** Reads the whole stream, throwing once it holds more than [limit] bytes. */
    fun readBounded(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream(minOf(limit, 64 * 1024).coerceAtLeast(0))
        val buffer = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            total += n
            require(total <= limit) { "backup exceeds $limit bytes" }
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
}
