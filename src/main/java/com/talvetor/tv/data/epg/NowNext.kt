package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Programme

/**
 * Ближайшие программы канала: [now] (идёт сейчас) и [next] (следующая по расписанию).
 */
data class NowNext(val now: Programme?, val next: Programme?) {
    fun isEmpty() = now == null && next == null

    companion object {
        /**
         * Shared empty value; it equals any NowNext(null, null) by data-class equality.
         */
        val EMPTY = NowNext(null, null)
    }
}
