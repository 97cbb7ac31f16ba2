package com.talvetor.tv.data.record

/** Версия ключа плана. */
object PlanKeys {
    /**
     * Keys below this version get the re-plan message on mismatch.
     */
    const val VERSION = 5

    /**
     * Для ключа прежней версии при несовпадении возвращает просьбу запланировать заново,
     * иначе — исходный сбой.
     */
    fun sourceFailure(keyVersion: Int, keyMismatch: Boolean, failure: String?): String? = when {
        // A mismatch at the current version returns the original failure unchanged.
        keyVersion < VERSION && keyMismatch ->
            "План создан прежней версией, и " +
                "надёжно сверить его источник нельзя (ссылки переподписаны или ключ неоднозначен). " +
                "Запланируйте заново"
        else -> failure
    }
}
