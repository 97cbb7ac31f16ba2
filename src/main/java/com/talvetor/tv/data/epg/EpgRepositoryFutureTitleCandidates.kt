/*
 * Finds up to `limit` future airings of one title across every time shift of a search index,
 * ordered by start, station, channel name and id, with one entry per station and time slot. For
 * each shift, the guide's channel ids are queried in chunks of 800, one page at a time. Each
 * page's matches become candidates on the allowed channels and are merged into that chunk's
 * running top list. Paging stops when the budget refuses, a page is short, or the top list can no
 * longer change. Any failed `isValid` or `cacheEpoch` check returns an empty list.
 */
package com.talvetor.tv.data.epg

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.search.SearchCatalogIndex
import com.talvetor.tv.search.SearchProgrammeCandidate
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun EpgRepository.futureCandidatesOf(
    titleKey: String,
    from: Long,
    to: Long,
    index: SearchCatalogIndex,
    globalShiftMinutes: Int,
    limit: Int,
    isValid: () -> Boolean,
    reserveBudget: () -> Boolean,
    allowedChannel: (Channel) -> Boolean,
): List<SearchProgrammeCandidate> {
  if (limit <= 0 || titleKey.isEmpty() || to <= from || !isValid()) return emptyList()
  val epochAtStart = cacheEpoch.get()
  val guideByShift = guideLookup(index, epochAtStart)
  // The guide lookup may suspend, so validity and the epoch are checked again before any query.
  if (!isValid() || cacheEpoch.get() != epochAtStart) return emptyList()

  val perTitleLimitPerGroup = 128
  val maxIdsPerQuery = 800
  val out = ArrayList<SearchProgrammeCandidate>()
  val comparator =
      compareBy<SearchProgrammeCandidate> { it.programme.start }
          .thenBy { index.station(it.channel) }
          .thenBy { it.channel.name }
          .thenBy { it.channel.id }
  var budgetExhausted = false

  shifts@ for (shift in index.shifts) {
    val guide = guideByShift[shift] ?: emptyMap()
    if (guide.isEmpty()) continue
    // For example, shift 60 with a global shift of 30 gives delta 5,400,000 ms, and the store is
    // queried over the window moved back by that amount.
    val delta = (shift.toLong() + globalShiftMinutes) * 60_000L
    val ids = guide.keys.toList()
    for (group in ids.chunked(maxIdsPerQuery)) {
      var groupCandidates = emptyList<SearchProgrammeCandidate>()
      var cursor: Pair<Long, String>? = null
      // Page through the group until the best `limit` candidates can no longer change.
      while (true) {
        currentCoroutineContext().ensureActive()
        if (!isValid() || cacheEpoch.get() != epochAtStart) return emptyList()
        if (!reserveBudget()) {
          budgetExhausted = true
          break
        }
        val matches =
            store.futureTitlePage(
                titleKey, from - delta, to - delta, cursor, perTitleLimitPerGroup, group)
        if (matches.isEmpty()) break
        val pageCandidates =
            matches.flatMap { programme ->
              val channels = guide[programme.channelId] ?: emptyList()
              channels
                  .filter { channel -> isValid() && allowedChannel(channel) }
                  .map { channel -> SearchProgrammeCandidate(channel, programme.shifted(delta)) }
            }
        // Earlier candidates are filtered again because `allowedChannel` or `isValid` may change
        // between pages; after sorting, the first entry per station, start and stop is the one
        // kept.
        groupCandidates =
            groupCandidates
                .filter { candidate -> isValid() && allowedChannel(candidate.channel) }
                .plus(pageCandidates)
                .sortedWith(comparator)
                .distinctBy {
                  Triple(index.station(it.channel), it.programme.start, it.programme.stop)
                }
                .take(limit)
        val last: Programme = matches.last()
        cursor = last.start to last.channelId
        // The cursor advances by start time. Once the list is full and the last match starts after
        // the worst kept candidate, further pages cannot enter the list.
        val mayImprove =
            groupCandidates.size < limit ||
                last.start + delta <= groupCandidates.last().programme.start
        if (!mayImprove || matches.size < perTitleLimitPerGroup) break
      }
      out += groupCandidates
      // A refused budget ends every remaining shift, but the partial results of this chunk are
      // still kept.
      if (budgetExhausted) break@shifts
    }
  }
  if (!isValid() || cacheEpoch.get() != epochAtStart) return emptyList()
  // Each chunk kept its own top `limit`, so the results are merged again with the same filter,
  // sort and deduplication.
  return out.filter { candidate -> allowedChannel(candidate.channel) }
      .sortedWith(comparator)
      .distinctBy {
        Triple(index.station(it.channel), it.programme.start, it.programme.stop)
      }
      .take(limit)
}
