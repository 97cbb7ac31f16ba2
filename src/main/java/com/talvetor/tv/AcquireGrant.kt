/*
 * Wraps grant.acquire() so any thrown exception becomes a failed Result.
 */
package com.talvetor.tv

import com.talvetor.tv.core.TvGrant

internal fun acquireGrant(grant: TvGrant): Result<Boolean> = runCatching { grant.acquire() }
