/*
 * Bundles a rule's current occurrences with the time shifts detected against previous ones.
 */
package com.talvetor.tv.epgplugin

data class EpgRuleRefresh(
    val occurrences: List<EpgRuleOccurrence>,
    val shifts: List<EpgTimeShift>,
)
