package com.talvetor.tv.ui

import com.talvetor.tv.data.playlist.SourceFailure

/**
 * Filters source failures for display: a licensing failure of the builtin source
 * is suppressed, every other failure stays visible.
 */
object HomeFailures {
    /**
     * Only failures that are both "builtin" and licensing are dropped. The rest keep their order.
     */
    fun visible(failed: List<SourceFailure>): List<SourceFailure> =
        failed.filterNot { it.id == "builtin" && it.licensing }
}
