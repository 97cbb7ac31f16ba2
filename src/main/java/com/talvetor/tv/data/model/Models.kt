/*
 * Holds shared model helpers: an order-sensitive header comparison, used by the Channel and Drm
 * equality checks, and a mapping from a channel to its playback fields.
 */
package com.talvetor.tv.data.model

/** Compares two header maps entry by entry in iteration order. */
fun sameOrderedHeaders(a: Map<String, String>, b: Map<String, String>): Boolean {
    if (a === b) return true
    if (a.size != b.size) return false
    val ai = a.entries.iterator(); val bi = b.entries.iterator()
    while (ai.hasNext()) {
        if (!bi.hasNext()) return false
        val ea = ai.next(); val eb = bi.next()
        // Order matters: {A=1, B=2} and {B=2, A=1} compare unequal.
        if (ea.key != eb.key || ea.value != eb.value) return false
    }
    return !bi.hasNext()
}

/**
 * Copies only playback fields and leaves out id, number, name, logo, groups, adult, source fields
 * and alternates.
 */
fun Channel.playbackKey(): PlaybackKey = PlaybackKey(
    url = url,
    userAgent = userAgent,
    referer = referer,
    headers = headers,
    catchup = catchup,
    drm = drm,
    forcedEngine = forcedEngine,
    manifestMime = manifestMime,
    tvgShiftMinutes = tvgShiftMinutes,
)
