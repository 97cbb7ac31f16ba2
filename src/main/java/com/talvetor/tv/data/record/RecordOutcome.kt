package com.talvetor.tv.data.record

/** Итог записи: сохранено полностью, запись оборвана или отклонена; reason — причина. */
sealed interface RecordOutcome {
    /**
     * A data object gives one shared instance and a readable toString.
     */
    data object Complete : RecordOutcome
    data class CutShort(val reason: String) : RecordOutcome
    data class Refused(val reason: String) : RecordOutcome
}
