package com.talvetor.tv.data.record

/** Итог попытки начать запись. */
internal sealed interface StartResult {
    data object Started : StartResult
    data class Rejected(val reason: String) : StartResult
}
