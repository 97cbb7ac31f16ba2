package com.talvetor.tv.data.epg

/** Статус загрузки/парсинга XMLTV. */
sealed interface EpgStatus {
    data object Idle : EpgStatus
    data object Loading : EpgStatus

    /** [channels] каналов и [programmes] программ; [at] — когда обновлено. */
    data class Ready(val channels: Int, val programmes: Int, val at: Long) : EpgStatus
    /**
     * Load or parse failed; [reason] holds only the message text.
     */
    data class Failed(val reason: String) : EpgStatus
}
