package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Programme

/** The programme moved by [shiftMs]; a zero shift returns the same object. */
fun Programme.shifted(shiftMs: Long): Programme =
    if (shiftMs == 0L) this else copy(start = start + shiftMs, stop = stop + shiftMs)

/** Both programmes moved by [shiftMs]; a zero shift returns the same object. */
fun NowNext.shifted(shiftMs: Long): NowNext =
    if (shiftMs == 0L) this else NowNext(now = now?.shifted(shiftMs), next = next?.shifted(shiftMs))
