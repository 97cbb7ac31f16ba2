/*
 * Fetches channel logos and decodes them at about the size they are shown. load first checks the
 * memory cache, which is keyed by size and address. On a miss it switches to the IO dispatcher:
 * bytes reads a disk copy named by the SHA-256 of the address, or downloads the logo and stores
 * it. decode then picks a power-of-two sample size, and the bitmap goes into the memory cache. The
 * disk cache holds undecoded bytes, so one download serves every size.
 */
package com.talvetor.tv.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest

/**
 * Channel logos: a memory cache of decoded bitmaps per size, a disk cache of the downloaded bytes,
 * and the download itself through the app's client with the app's User-Agent.
 */
class LogoLoader(
    context: Context,
    private val client: OkHttpClient,
    private val userAgent: String,
) {
    private val directory = File(context.cacheDir, "logos")

    /**
     * The cache is bounded by bitmap bytes, 16 MiB in total, not by the number of entries.
     */
    private val memory = object : LruCache<String, Bitmap>(MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** The bitmap already decoded for this address and size, or null; never does I/O. */
    fun cached(url: String, width: Int, height: Int): Bitmap? = memory.get(key(url, width, height))

    /** Decodes the logo scaled down to about [width]×[height]; null when it cannot be fetched or decoded. */
    suspend fun load(url: String, width: Int, height: Int): Bitmap? {
        if (url.isBlank()) return null
        cached(url, width, height)?.let { return it }
        return withContext(Dispatchers.IO) {
            val bytes = bytes(url) ?: return@withContext null
            decode(bytes, width, height)?.also { memory.put(key(url, width, height), it) }
        }
    }

    private fun bytes(url: String): ByteArray? {
        val file = File(directory, hash(url))
        // A disk copy that cannot be read falls through to a fresh download.
        if (file.isFile) runCatching { return file.readBytes() }
        // Only http and https addresses are downloaded; any other address without a disk copy
        // gives null.
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) return null
        val data = runCatching {
            val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                // Bodies over 2 MiB are refused twice: first by their declared length, then by
                // their real size when the length was unknown (-1).
                if (!response.isSuccessful || body == null || body.contentLength() > MAX_BYTES) null
                else body.bytes().takeIf { it.size <= MAX_BYTES }
            }
        }.getOrNull() ?: return null
        // Writing to a .part file and then renaming it keeps a half-written file from being read
        // as a cached logo. A failed write still returns the downloaded bytes.
        runCatching {
            directory.mkdirs()
            val part = File(directory, file.name + ".part")
            part.writeBytes(data)
            part.renameTo(file)
        }
        return data
    }

    private fun decode(bytes: ByteArray, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample doubles while the next sample would still cover the target in both
        // dimensions. For example, 800×600 for 100×100 gives sample 2 (400×300), then 4 (200×150),
        // then stops because 100×75 is too short, so the image decodes at 200×150. A zero width or
        // height decodes at full size.
        while (width > 0 && height > 0 &&
            bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height
        ) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun key(url: String, width: Int, height: Int) = "$width×$height $url"

    private fun hash(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val MEMORY_BYTES = 16 * 1024 * 1024
        const val MAX_BYTES = 2L * 1024 * 1024
    }
}
