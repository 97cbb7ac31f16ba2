package com.talvetor.tv.search

import android.content.Intent

internal object ChannelDeepLink {
    fun stationKey(action: String?, scheme: String?, host: String?, decodedPathSegments: List<String>): String? {
        if (action != Intent.ACTION_VIEW) return null
        if (scheme != "greenlinetv" || host != "channel") return null
        if (decodedPathSegments.size != 1) return null
        return decodedPathSegments.single().takeIf { it.isNotBlank() }
    }
}
