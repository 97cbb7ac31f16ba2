package com.talvetor.tv.core.update

/**
 * Простое хранилище ключ–значение; изменения вносятся пакетом через [edit].
 */
interface KeyValue {
    fun getString(key: String): String?
    fun getLong(key: String, default: Long): Long
    /**
     * Changes made inside block are applied together as one batch.
     */
    fun edit(block: Editor.() -> Unit)

    interface Editor {
        fun putString(key: String, value: String?)
        fun putLong(key: String, value: Long)
        fun remove(key: String)
    }
}
