package com.talvetor.tv.ui.player

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.PlayTarget

/**
 * Правила для «ленты каналов»: когда её показывать, что делает OK, какой канал
 * прогревать в предпросмотре и что искать по текущей программе.
 */
object ChannelRibbonPolicy {

    /** Показывать ли ленту поверх плеера. */
    fun showRibbon(target: PlayTarget?, channelUpDown: Boolean): Boolean {
        // При переключении канала ↑/↓ лента не показывается.
        if (channelUpDown) return false
        // Нечего играть — и показывать нечего.
        if (target == null) return false
        // Для записей (rec:) ленту не показываем.
        if (target.channel.id.startsWith("rec:")) return false
        return true
    }

    /** id канала, который сейчас играет. */
    fun playingId(target: PlayTarget?): String? = target?.channel?.id

    /**
     * Действие по нажатию OK на карточке: на уже играющем канале лента закрывается,
     * на любом другом — переключение на него.
     */
    fun okAction(cardId: String, playingId: String?): Ok {
        // A null playingId never equals a card id, so with nothing playing OK always switches.
        return if (cardId == playingId) Ok.CLOSE else Ok.SWITCH
    }

    enum class Ok { CLOSE, SWITCH }

    /**
     * Канал для предпросмотра: первый вариант канала с http(s)-адресом, без P2P и DRM,
     * допущенный [admitted]. Для играющего канала и для записей предпросмотра нет.
     */
    fun previewCandidate(
        channel: Channel,
        playingId: String?,
        enabled: Boolean,
        admitted: (Channel) -> Boolean,
    ): Channel? {
        if (!enabled) return null
        if (channel.id == playingId) return null
        if (channel.id.startsWith("rec:")) return null
        // Short-circuit order means admitted runs only for variants already passing the P2P, DRM
        // and scheme checks; no match gives null.
        return channel.variants.firstOrNull { v ->
            !v.isP2p && v.drm == null &&
                (v.url.startsWith("http://", ignoreCase = true) ||
                    v.url.startsWith("https://", ignoreCase = true)) &&
                admitted(v)
        }
    }

    /**
     * Поисковый запрос по тому, что сейчас показывается в плеере.
     */
    fun programmeSearchQuery(
        target: PlayTarget?,
        liveTitle: String?,
        programmes: List<Programme>,
        now: Long,
        broadcastInstant: Long?,
    ): String? {
        // A Timeshift with a null broadcastInstant finds no programme and falls back to liveTitle.
        val raw: String? = when (target) {
            null -> null
            is PlayTarget.Live -> if (target.channel.id.startsWith("rec:")) {
                // Для записи ищем по названию канала.
                target.channel.name
            } else {
                // Переданный заголовок, иначе программа, идущая сейчас.
                liveTitle ?: programmeSearchQueryAt(programmes, now)
            }
            is PlayTarget.Archive -> target.programme.title
            // Программа на момент таймшифта; если не найдена — переданный заголовок.
            is PlayTarget.Timeshift ->
                programmeSearchQueryAt(programmes, broadcastInstant) ?: liveTitle
        }
        // Every branch goes through the same normalisation, so a blank or age-mark-only title
        // yields null.
        return searchQuery(raw)
    }

    // Название программы, идущей в момент at: на момент now либо broadcastInstant таймшифта.
    private fun programmeSearchQueryAt(programmes: List<Programme>, at: Long?): String? =
        at?.let { t -> programmes.firstOrNull { t in it.start until it.stop }?.title }

    /**
     * Нормализует заголовок для поиска: схлопывает пробелы, убирает возрастную метку
     * в конце и обрезает до [MAX_QUERY_LENGTH]. Пустой результат — null.
     */
    fun searchQuery(title: String?): String? =
        title?.replace(spaces, " ")?.trim()
            ?.replace(ageMark, "")?.trim().orEmpty()
            .take(MAX_QUERY_LENGTH)
            .trim()
            .takeIf { it.isNotEmpty() }

    // Хвостовая возрастная метка вида «16+», «(18+)», «[12+]» вместе с разделителями перед ней.
    private val ageMark = Regex("""[\s,.\-–—]*[(\[]?\s*\d{1,2}\s*\+\s*[)\]]?\s*$""")
    /**
     * Collapses tabs and newlines as well as repeated spaces, so "A\n\tB" becomes "A B".
     */
    private val spaces = Regex("\\s+")

    /**
     * Applied after age-mark removal, then trimmed again; e.g. "Новости,  16+" becomes "Новости"
     * before the limit.
     */
    const val MAX_QUERY_LENGTH = 240
}
