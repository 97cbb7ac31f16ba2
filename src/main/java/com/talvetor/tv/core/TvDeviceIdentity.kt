package com.talvetor.tv.core

/** The hardware identifiers the TV grant sends: the ethernet MAC, serial number and Android ID. */
object TvDeviceIdentity {
    private val MAC = Regex("^[0-9a-f]{2}(?::[0-9a-f]{2}){5}$")

    /** The eth0 MAC as lowercase colon-separated hex: sysfs first, then the interface; null if neither reads. */
    fun macFromSources(sysfsMac: String?, interfaceMac: ByteArray?): String? {
        sysfsMac?.trim()?.lowercase()?.takeIf { MAC.matches(it) }?.let { return it }
        return interfaceMac?.takeIf { it.size == 6 }?.joinToString(":") { "%02x".format(it.toInt() and 0xff) }
    }

    fun valid(mac: String?, serial: String?, androidId: String?): Boolean =
        mac != null && MAC.matches(mac) &&
            mac != "00:00:00:00:00:00" && mac != "ff:ff:ff:ff:ff:ff" &&
            !serial.isNullOrBlank() && !serial.equals("unknown", ignoreCase = true) &&
            !androidId.isNullOrBlank()
}
