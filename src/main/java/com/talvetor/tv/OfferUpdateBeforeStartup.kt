/*
 * Asks the self-updater to check, passing false, and suspends until that check returns.
 */
package com.talvetor.tv

import com.talvetor.tv.core.update.TvSelfUpdater

internal class OfferUpdateBeforeStartup(
    private val updater: TvSelfUpdater,
) {
    suspend operator fun invoke() {
        updater.check(false)
    }
}
