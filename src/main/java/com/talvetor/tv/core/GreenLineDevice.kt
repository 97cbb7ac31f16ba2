package com.talvetor.tv.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

/** Whether this box is one of the maker's (Lumora) boxes; the built-in TV and the stats are for those only. */
object GreenLineDevice {
    private const val MANUFACTURER = "Lumora"

    @Volatile private var cachedSerial: String? = null

    /**
     * The device serial number, or "" when it cannot be read. Read once and kept; [fresh] reads it
     * again.
     */
    fun serial(fresh: Boolean = false): String {
        if (!fresh) cachedSerial?.let { return it }
        val value = readSerial()
        cachedSerial = value
        return value
    }

    @SuppressLint("HardwareIds", "MissingPermission", "PrivateApi")
    private fun readSerial(): String {
        val property = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "ro.serialno") as? String
        }.getOrNull()
        if (!property.isNullOrBlank() && !property.equals(Build.UNKNOWN, ignoreCase = true)) return property.trim()
        val build = runCatching { if (Build.VERSION.SDK_INT >= 26) Build.getSerial() else @Suppress("DEPRECATION") Build.SERIAL }
            .getOrNull()
        return build?.takeIf { it.isNotBlank() && !it.equals(Build.UNKNOWN, ignoreCase = true) }?.trim().orEmpty()
    }

    /** A box may ask for the TV grant when it has a serial and is a Lumora box or was bound before. */
    fun mayRequestTv(serial: String, manufacturer: String?, bound: Boolean): Boolean =
        serial.isNotBlank() && (bound || manufacturer.equals(MANUFACTURER, ignoreCase = true))

    fun isOurs(context: Context): Boolean =
        mayRequestTv(serial(), Build.MANUFACTURER, TvGrant.everConfirmed(context))

    /** Like [isOurs], but null while the serial has not been read yet (it is read off the main thread at start). */
    fun isOursIfKnown(context: Context): Boolean? {
        val serial = cachedSerial ?: return null
        return mayRequestTv(serial, Build.MANUFACTURER, TvGrant.everConfirmed(context))
    }
}
