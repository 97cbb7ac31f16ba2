/*
 * Builds the process-wide container lazily, and on start launches two daemon threads for
 * wake-attempt reconciliation and reading the device serial, then schedules the update check.
 */
package com.talvetor.tv

import android.app.Application
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.core.GreenLineDevice
import com.talvetor.tv.core.update.UpdateCheckJob
import kotlinx.coroutines.runBlocking

/**
 * The Application; owns the [AppContainer] for the whole process life.
 */
class GreenLineApp : Application() {

    /**
     * SYNCHRONIZED builds the container only once, even when the reconcile thread and the main
     * thread reach it at the same time.
     */
    val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()

        // Background start-up work; failures are ignored.
        Thread({ runCatching { runBlocking { container.schedules.reconcileWakeAttempts() } } }, "gl-wake-reconcile")
            .apply { isDaemon = true }.start()
        Thread({ runCatching { GreenLineDevice.serial() } }, "gl-device-id")
            .apply { isDaemon = true }.start()

        // This does not wait for either start-up thread to finish.
        UpdateCheckJob.schedule(this)
    }
}
