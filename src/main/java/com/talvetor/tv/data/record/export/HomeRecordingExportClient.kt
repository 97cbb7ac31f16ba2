package com.talvetor.tv.data.record.export

import android.os.Bundle

fun Bundle.toValues(): Map<String, Any?> = keySet().associateWith { get(it) }

/**
 * Only String, Long, Int and Boolean are written; any other value, including null, throws
 * INVALID_FIELD.
 */
fun Map<String, Any?>.toBundle(): Bundle = Bundle().apply {
    forEach { (key, value) ->
        when (value) {
            is String -> putString(key, value)
            is Long -> putLong(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            else -> error("INVALID_FIELD")
        }
    }
}
