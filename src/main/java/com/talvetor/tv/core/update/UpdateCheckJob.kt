/*
 * Runs a daily, network-gated job that calls the app's self-updater check on an IO coroutine.
 * schedule registers that job as persisted and periodic, once per JOB_ID. onStopJob cancels the
 * running check and asks to be rescheduled, and onDestroy cancels the whole scope.
 */
package com.talvetor.tv.core.update

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.talvetor.tv.GreenLineApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class UpdateCheckJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val updater = (application as GreenLineApp).container.selfUpdater
        running = scope.launch {
            updater.check()
            jobFinished(params, false)
        }
        // True tells JobScheduler the work goes on asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val JOB_ID = 7099650
        private const val DAY_MS: Long = 86_400_000L

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // Scheduling again with the same ID would replace the pending job, so an existing one
            // is left alone.
            if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateCheckJob::class.java))
                .setPeriodic(DAY_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()
            // Scheduling failures are dropped, so registration is only tried again on the next
            // call.
            runCatching { scheduler.schedule(job) }
        }
    }
}
