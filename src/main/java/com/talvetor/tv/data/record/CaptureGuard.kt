package com.talvetor.tv.data.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Checks the access once a second and terminates the session when it is revoked.
internal suspend fun captureGuard(scope: CoroutineScope, owner: LocalTimeshift.Session, timeshift: LocalTimeshift, capture: LocalCapture) {
    // Polls every 1,000 ms. A suspended or replaced session is left alone, and the loop stops
    // after the first refusal either way.
    while (scope.isActive) { if (!owner.allowed()) { synchronized(timeshift){ if(timeshift.session===owner&&!owner.suspended){timeshift.terminate(owner,"Доступ к локальному буферу закрыт");capture.cancel()} }; break }; delay(1_000) }
}
