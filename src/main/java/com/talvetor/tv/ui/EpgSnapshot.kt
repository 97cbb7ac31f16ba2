/*
 * Holds current and next programmes plus icon strings in string-keyed maps, all empty by default.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Programme

data class EpgSnapshot(
    val now: Map<String, Programme> = emptyMap(),
    val next: Map<String, Programme> = emptyMap(),
    val icons: Map<String, String> = emptyMap()
)
