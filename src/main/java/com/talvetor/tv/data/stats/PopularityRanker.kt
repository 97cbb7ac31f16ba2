package com.talvetor.tv.data.stats

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.ChannelGroup

/**
 * Локальное ранжирование каналов и групп по таблице популярности (значение на каждый час суток
 * для каждого serverId канала).
 */
object PopularityRanker {

    /**
     * Значение таблицы для канала в указанный час; 0, если у канала нет serverId, строки в таблице
     * или значения для этого часа.
     */
    fun score(channel: Channel, table: Map<Int, IntArray>, utcHour: Int): Int {
        val id = channel.serverId ?: return 0
        val row = table[id] ?: return 0
        // An hour outside the row's bounds, including a negative one, also scores 0.
        return row.getOrNull(utcHour) ?: 0
    }

    /**
     * Каналы по убыванию [score] в указанный час; при равенстве сохраняется исходный порядок.
     * Пустая таблица или меньше двух каналов — список возвращается как пришёл.
     */
    fun sortChannels(channels: List<Channel>, table: Map<Int, IntArray>, utcHour: Int): List<Channel> {
        // Returns the same list instance, not a copy.
        if (table.isEmpty() || channels.size < 2) return channels
        // При равной оценке порядок решает исходный индекс.
        return channels.mapIndexed { index, channel -> index to channel }
            .sortedWith(
                compareByDescending<Pair<Int, Channel>> { score(it.second, table, utcHour) }
                    .thenBy { it.first }
            )
            .map { it.second }
    }

    /**
     * Группы по убыванию [weight]; закреплённые в [pinned] (по названию) остаются на своих местах,
     * остальные переставляются между своими исходными позициями. Меньше двух групп для
     * сортировки — список возвращается как пришёл.
     */
    fun sortGroups(
        groups: List<ChannelGroup>,
        weight: (String) -> Int,
        pinned: Set<String>,
    ): List<ChannelGroup> {
        if (groups.size < 2) return groups
        val sortable = groups.mapIndexed { index, group -> index to group }
            .filter { it.second.title !in pinned }
        // A single unpinned group has no other free position to move to.
        if (sortable.size < 2) return groups
        // Вес считается единожды на группу, а не заново в каждом сравнении.
        val weights = sortable.associate { it.second.title to weight(it.second.title) }
        val reordered = sortable
            .sortedWith(
                compareByDescending<Pair<Int, ChannelGroup>> { weights[it.second.title] ?: 0 }
                    .thenBy { it.first }
            )
        // Отсортированные группы занимают исходные позиции незакреплённых.
        val result = groups.toMutableList()
        // Sortable keeps original positions in ascending order, so the i-th ranked group fills the
        // i-th free slot. For example, [A, P, B, C] with P pinned and weights A=1, B=3, C=2 gives
        // [B, P, C, A].
        sortable.forEachIndexed { i, (originalIndex, _) -> result[originalIndex] = reordered[i].second }
        return result
    }
}
