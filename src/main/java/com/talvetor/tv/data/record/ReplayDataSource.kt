package com.talvetor.tv.data.record

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

internal class ReplayDataSource(private val timeshift: LocalTimeshift, private val replay: LocalBufferReplay?, private val initialManifest: AtomicReference<String?>) : BaseDataSource(false) {
    private var opened: Uri? = null
    private var input: InputStream? = null
    private var remaining = 0L

    override fun getUri(): Uri? = opened

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // The session is read without the lock; once it has ended, every open fails.
        val current = timeshift.session ?: throw IOException("Буфер завершён")
        if (dataSpec.uri.scheme != "glbuffer" || dataSpec.uri.host != current.id) throw IOException("Чужой сеанс буфера")
        val ring = current.ring
        replay?.checkAvailable()
        val stream: InputStream
        val size: Long
        val path = dataSpec.uri.path.orEmpty()
        // The replay manifest is served once through getAndSet(null), and the live ring manifest
        // is served afterwards.
        if (path == "/live.m3u8") { val bytes = (initialManifest.getAndSet(null) ?: ring.manifest()).toByteArray(); stream = ByteArrayInputStream(bytes); size = bytes.size.toLong() }
        else {
            // "/42.ts" yields 42, while "/a.ts" or "/42.ts.x" fails the whole-path match.
            val id = Regex("/([0-9]+)\\.ts").matchEntire(path)?.groupValues?.get(1)?.toLongOrNull() ?: throw IOException("Некорректный сегмент")
            stream = ring.open(id); replay?.handoff(id); size = ring.directory.resolve("$id.ts").length()
        }
        try {
            // A position equal to size is allowed and leaves zero bytes remaining.
            if (dataSpec.position>size) throw IOException("Позиция вне буфера")
            var skip=dataSpec.position
            // skip may skip fewer bytes than asked, so it loops; a return of 0 means the segment
            // is shorter than expected.
            while(skip>0){val n=stream.skip(skip);if(n<=0)throw IOException("Позиция вне сегмента");skip-=n}
            // With size 1000, position 200 and an unset length, remaining is 800.
            remaining=if(dataSpec.length==C.LENGTH_UNSET.toLong())size-dataSpec.position else dataSpec.length
            input=stream; opened=dataSpec.uri; transferStarted(dataSpec); return remaining
        } catch(error: Exception){ stream.close(); throw error }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length==0) return 0; if (remaining==0L) return C.RESULT_END_OF_INPUT
        // With length 4096 and 100 bytes remaining, at most 100 bytes are read.
        val count=input?.read(buffer,offset,minOf(length.toLong(),remaining).toInt())?:-1
        if(count>0){remaining-=count;bytesTransferred(count)}
        return count
    }

    /**
     * transferEnded pairs with transferStarted, which is why it runs only when open completed.
     */
    override fun close() { try{input?.close()} finally{input=null; if(opened!=null){opened=null;transferEnded()}} }
}
