package com.talvetor.tv.data.epg

import okhttp3.Call

/**
 * When the enclosing coroutine is cancelled, cancel the OkHttp call.
 */
private class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    /**
     * Runs for any cause; runCatching keeps a failing cancel from escaping the handler.
     */
    override fun invoke(cause: Throwable?) {
        runCatching { call.cancel() }
    }
}
