/*
 * Adapts SharedPreferences to KeyValue. edit runs the caller's block against a wrapper that sends
 * every put and remove to one SharedPreferences.Editor, then commits them all together.
 */
package com.talvetor.tv.core.update

import android.content.SharedPreferences

/** KeyValue поверх SharedPreferences. */
class PrefsKeyValue(private val prefs: SharedPreferences) : KeyValue {
    override fun getLong(key: String, default: Long) = prefs.getLong(key, default)
    /**
     * A missing key reads as null.
     */
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun edit(block: KeyValue.Editor.() -> Unit) {
        val editor = prefs.edit()
        object : KeyValue.Editor {
            override fun putLong(key: String, value: Long) {
                editor.putLong(key, value)
            }

            override fun putString(key: String, value: String?) {
                editor.putString(key, value)
            }

            override fun remove(key: String) {
                editor.remove(key)
            }
        }.block()
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after edit sees the new values.
        editor.apply()
    }
}
