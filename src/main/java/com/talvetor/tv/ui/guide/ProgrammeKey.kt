/*
 * Identifies one programme by its channel id and start time.
 */
package com.talvetor.tv.ui.guide

internal data class ProgrammeKey(val channelId: String, val start: Long)
