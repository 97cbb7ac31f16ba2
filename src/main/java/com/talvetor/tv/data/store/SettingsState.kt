package com.talvetor.tv.data.store

/**
 * Снимок пользовательских настроек.
 */
data class SettingsState(
    val bufferLive: BufferProfile = BufferProfile.DEFAULT,
    val bufferArchive: BufferProfile = BufferProfile.LARGE,
    val aceEnginePackage: String = "",
    val aceExternalPort: Int = 6878,
    // Режим видеодекодера. AUTO — по умолчанию.
    val decoder: DecoderMode = DecoderMode.AUTO,
    val audioDecoder: AudioDecoderMode = AudioDecoderMode.AUTO,
    val audioGainDb: Int = 0,
    // Передавать аудиопоток нативно (без декода), если ресивер поддерживает кодек.
    // AUTO — по умолчанию.
    val audioPassthrough: AudioPassthroughMode = AudioPassthroughMode.AUTO,
    val aspect: AspectMode = AspectMode.FILL,
    val tunneling: Boolean = false,

    // Выключатель демо-превью. По умолчанию включено.
    val previewEnabled: Boolean = true,
    // Сетка-обзор и переключение канал вверх/вниз — включатели своих фич.
    val channelGrid: Boolean = false,
    val channelUpDown: Boolean = true,
    // ON: лента со стримом у каждой карточки. OFF (по умолчанию): лента не играет видео.
    // Звук ленты — см. [previewSound].
    val ribbonPreview: Boolean = false,
    // Звук ленты — глобальный выключатель. OFF по умолчанию. ON — звучит карточка под
    // фокусом, с паузой [previewDelayMs] перед стартом.
    val previewSound: Boolean = false,
    // Задержка звука ленты после фокуса, мс.
    val previewDelayMs: Int = 700,
    val searchKeyboardMode: SearchKeyboardMode = SearchKeyboardMode.BUILT_IN,
    // Подстраивать частоту кадров экрана под частоту видеопотока. OFF — по умолчанию.
    val autoFrameRate: Boolean = false,
    // User-Agent для запросов потоков. Пусто — штатный.
    val userAgent: String = "",

    val epgUrl: String = DEFAULT_EPG_URL,
    // Сдвиг времени EPG, мин.
    val epgShiftMinutes: Int = 0,
    // Дополнительные источники телепрограммы (URL).
    val userEpgUrls: List<String> = emptyList(),
    // true = использовать свой EPG [epgUrl], false (по умолчанию) = встроенный источник.
    val epgUseCustom: Boolean = false,

    val lastChannelId: String = "",
    // Стабильный ключ станции последнего канала. Пустая — последнего канала не было.
    val lastStationKey: String = "",
    // true: запускать плеер на последнем просмотренном канале.
    val openLastChannelOnStart: Boolean = false,
    // Показывать текущее время на экране. Дефолт включён.
    val showClock: Boolean = true,
    // Где разместить часы в оверлее плеера. Дефолт — TOP_CENTER.
    val clockPosition: ClockPosition = ClockPosition.TOP_CENTER,

    // Сколько секунд ждать до автоматического сокрытия OSD в плеере. 5 дефолт.
    val hudTimeoutSec: Int = 5,

    // Группировать дубли одного канала в один с переключением источников. ПО УМОЛЧАНИЮ
    // ВКЛ.
    val mergeDuplicates: Boolean = true,
    // Авто-выбор лучшего источника из группы дублей. По умолчанию включён.
    val preferBestQuality: Boolean = true,

    // Ручные имена отображаемых групп — переопределяют имя группы плейлиста.
    val groupNames: Map<String, String> = emptyMap(),

    // Порядок отображения групп.
    val groupOrder: List<String> = emptyList(),

    val hiddenChannels: Set<String> = emptySet(),
    val sweptOffChannels: Set<String> = emptySet(),

    // Папка записей; пусто — путь по умолчанию.
    val recordingsPath: String = "",
    // Вкл/выкл локального буфера. По умолчанию ВЫКЛ.
    val localBufferEnabled: Boolean = false,

    // Лимит локального кольцевого буфера в МБ. 256 по умолчанию.
    val localBufferMb: Int = 256,
    // Глубина перемотки буфера, мин.
    val localBufferMinutes: Int = 15,
    // Бюджет места записей, ГиБ. 8 по умолчанию.
    val recordingsCapGb: Int = 8,
    // Верхний кап длительности записи, минуты.
    val recordingsLimitMinutes: Int = 180,
    // Сортировать каналы по популярности. По умолчанию ВКЛ.
    val sortChannelsByPopularity: Boolean = true,
    // Сортировать группы по популярности. По умолчанию ВЫКЛ.
    val sortGroupsByPopularity: Boolean = false,
    // Набор «неотсортированных» групп; по умолчанию — [DEFAULT_UNSORTED_GROUPS].
    val unsortedGroups: Set<String> = DEFAULT_UNSORTED_GROUPS,
) {
    // Статистика всегда включена.
    val statsEnabled: Boolean get() = true

    // These constants are the constructor defaults. Changing one changes what every snapshot built
    // without that argument holds. The data-class equals then treats snapshots made before and
    // after the change as different.
    companion object {
        const val DEFAULT_EPG_URL = "http://epg.one/epg2.xml.gz"
        /**
         * This is the default for unsortedGroups, so every snapshot built without that argument
         * shares this one read-only set. Data-class equals and copy() compare it by contents, not
         * by identity.
         */
        val DEFAULT_UNSORTED_GROUPS: Set<String> = setOf("Федеральные")
    }
}
