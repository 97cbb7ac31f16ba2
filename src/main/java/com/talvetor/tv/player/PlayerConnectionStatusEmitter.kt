/*
 * Re-emits every connection status of the given AceEngine into the collecting flow until that flow
 * completes.
 */
package com.talvetor.tv.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<ConnectionStatus?>.emitConnectionStatus(
    engine: AceEngine,
) {
    emitAll(engine.connectionStatus)
}
