/*
 * Passes title normalization through to EpgTitleNormalizer from the EPG data layer.
 */
package com.talvetor.tv.epgplugin

import com.talvetor.tv.data.epg.EpgTitleNormalizer

object EpgTitle {
    fun normalize(value: String): String = EpgTitleNormalizer.normalize(value)
}
