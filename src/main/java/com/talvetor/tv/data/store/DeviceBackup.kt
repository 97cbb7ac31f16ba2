package com.talvetor.tv.data.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backup of the settings ("greenline_tv", keys of [DeviceBackupSchema]) and the playlist list
 * ("greenline_playlists", key "playlists"). Favourites, the parental PIN, the licence and the plans
 * are not part of it.
 *
 * A restore first writes the current values to a rollback journal, then commits the new ones.
 * If the process dies in between, [recover] puts the journalled values back on the next start.
 */
class DeviceBackup(context: Context) {
    private val settings = context.getSharedPreferences("greenline_tv", Context.MODE_PRIVATE)
    private val playlists = context.getSharedPreferences("greenline_playlists", Context.MODE_PRIVATE)
    private val journal = File(File(context.filesDir, "device_restore"), "rollback.json")

    /** The encoded backup of this device; throws while recovery is required or when it fails the schema. */
    fun export(): ByteArray = synchronized(DeviceRestoreGate.lock) {
        check(!DeviceRestoreGate.recoveryRequired)
        val root = JSONObject()
            .put("version", VERSION)
            .put("model", Build.MODEL)
            .put("settings", settingsJson())
            .put("playlists", exportedPlaylists())
        val plain = root.toString().toByteArray(Charsets.UTF_8)
        // The export is checked with the same rules as a restore, so a copy that could not be
        // restored is never handed out.
        DeviceBackupSchema.validate(plain, Build.MODEL)
        DeviceBackupCodec.encode(plain)
    }

    /**
     * Replaces settings and playlists with [encoded]. The caller holds [DeviceRestoreGate.lock].
     * False when the copy is refused or the swap failed; a swap that could not be undone leaves
     * [DeviceRestoreGate.recoveryRequired] set.
     */
    fun restore(encoded: ByteArray): Boolean {
        if (DeviceRestoreGate.recoveryRequired) return false
        val root = runCatching {
            DeviceBackupSchema.validate(DeviceBackupCodec.decode(encoded), Build.MODEL)
        }.getOrNull() ?: return false
        val before = snapshot()
        if (!runCatching { writeJournal(before) }.getOrDefault(false)) return false
        DeviceRestoreGate.prepared = true
        if (apply(root.getJSONObject("settings"), root.getJSONArray("playlists").toString())) {
            finish()
            return true
        }
        // The new values did not all reach disk: the old ones go back.
        if (apply(before.getJSONObject("settings"), before.optString("playlists").ifEmpty { null })) {
            finish()
        } else {
            DeviceRestoreGate.recoveryRequired = true
        }
        return false
    }

    /** Undoes an interrupted restore. True when there was none or it was undone. */
    fun recover(): Boolean = synchronized(DeviceRestoreGate.lock) {
        if (!journal.exists()) return@synchronized true
        val before = runCatching { JSONObject(journal.readText()) }.getOrNull()
        val undone = before != null &&
            apply(before.getJSONObject("settings"), before.optString("playlists").ifEmpty { null })
        if (undone) finish() else {
            DeviceRestoreGate.prepared = true
            DeviceRestoreGate.recoveryRequired = true
        }
        undone
    }

    private fun settingsJson(): JSONObject {
        val out = JSONObject()
        for ((key, value) in settings.all) {
            if (key in DeviceBackupSchema.keys && value != null) out.put(key, value)
        }
        return out
    }

    /** Stored playlists as the schema wants them: the built-in line carries no address of its own. */
    private fun exportedPlaylists(): JSONArray {
        val stored = playlists.getString(KEY_PLAYLISTS, null) ?: return JSONArray()
        val array = JSONArray(stored)
        val out = JSONArray()
        for (i in 0 until array.length()) {
            val item = JSONObject(array.getJSONObject(i).toString())
            if (item.optString("kind") == "BUILTIN") {
                item.put("url", "").put("ua", "").put("epg", JSONArray())
            }
            out.put(item)
        }
        return out
    }

    private fun snapshot(): JSONObject = JSONObject()
        .put("settings", settingsJson())
        .put("playlists", playlists.getString(KEY_PLAYLISTS, null) ?: "")

    private fun writeJournal(before: JSONObject): Boolean {
        val dir = journal.parentFile ?: return false
        if (!dir.isDirectory && !dir.mkdirs()) return false
        val tmp = File(dir, journal.name + ".tmp")
        tmp.writeText(before.toString())
        return tmp.renameTo(journal)
    }

    /** Commits [values] as the only backed-up settings and [playlistJson] as the playlist list. */
    private fun apply(values: JSONObject, playlistJson: String?): Boolean = runCatching {
        val editor = settings.edit()
        DeviceBackupSchema.keys.forEach { editor.remove(it) }
        values.keys().forEach { key -> editor.putValue(key, values.get(key)) }
        val settingsDone = editor.commit()
        val list = playlists.edit()
        if (playlistJson == null) list.remove(KEY_PLAYLISTS) else list.putString(KEY_PLAYLISTS, playlistJson)
        settingsDone && list.commit()
    }.getOrDefault(false)

    private fun SharedPreferences.Editor.putValue(key: String, value: Any) {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value.toString())
        }
    }

    private fun finish() {
        journal.delete()
        DeviceRestoreGate.prepared = false
    }

    private companion object {
        const val VERSION = 1
        const val KEY_PLAYLISTS = "playlists"
    }
}
