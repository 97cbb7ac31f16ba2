/*
 * Pairs a channel with one of its programmes as a search result.
 */
package com.talvetor.tv.search

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme

data class SearchProgrammeCandidate(val channel: Channel, val programme: Programme)
