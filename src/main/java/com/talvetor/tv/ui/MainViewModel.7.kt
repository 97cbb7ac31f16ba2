package com.talvetor.tv.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.core.AppContainer
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.player.PlayTarget
import com.talvetor.tv.player.PlayerController
import com.talvetor.tv.search.ScheduleRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

// Opening external schedule links, wake links, guide queries and leaving fullscreen playback.
// Members used here that are declared elsewhere in this class:
//   fun supersedeLauncher(z: Boolean = ...)
//   fun openFullscreen(channel1: Channel)
//   fun closeExternalSchedule()
//   suspend fun resolveExternalSchedule(request: ScheduleRequest): Pair<Channel, Programme>?
//   private fun invalidateDeliveryRefresh()
//   fun startPlayback(target: PlayTarget, muted: Boolean)
//   fun playbackVisible(screen: Screen? = ..., z: Boolean = ...): Boolean
//   fun goTo(target: Screen)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val wakeLinkJobs = mutableMapOf<String, Job>()
    private var scheduleLinkJob: Job? = null
    private var externalScheduleRequest: ScheduleRequest? = null
    private val _externalGuideQuery = MutableStateFlow<String?>(null)
    private var foreground = false
    private var playJob: Job? = null
    private var requestedTarget: PlayTarget? = null
    private var timeshiftJob: Job? = null
    private var zapJob: Job? = null
    val container: AppContainer
    private val player: PlayerController
    private val _fullscreen = MutableStateFlow(false)
    private val _pendingId = MutableStateFlow<String?>(null)
    private val _switchRequest = MutableStateFlow<String?>(null)

    private val _externalSchedule = MutableStateFlow<Pair<Channel, Programme>?>(null)
    fun openSchedule(request: ScheduleRequest) {
        supersedeLauncher()
        closeExternalSchedule()
        externalScheduleRequest = request
        if (!foreground) return
        scheduleLinkJob = viewModelScope.launch {
            // A timeout does not abort: after 15 s the request is resolved anyway, whether or not
            // the link became ready.
            withTimeoutOrNull(15_000) { waitForScheduleLink() }
            val resolved = resolveExternalSchedule(request)
            // Foreground is checked again because the app may have gone to the background while
            // this coroutine was suspended.
            if (resolved != null && foreground) {
                externalScheduleRequest = request
                _externalSchedule.value = resolved
            } else if (foreground) {
                externalScheduleRequest = null
                Toast.makeText(
                    getApplication(),
                    "\u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u0430 \u0438\u043b\u0438 \u043a\u0430\u043d\u0430\u043b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0443 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u0438\u0441\u043a.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    fun openWake(id: String) {
        wakeLinkJobs[id]?.let { if (it.isActive) return }
        // Started lazily so the job is in the map before its body runs; otherwise the finally
        // block could run before the insert and leave a finished job behind.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val recordings = container.schedules
                if (recordings.claimWake(id)) {
                    recordings.consumeWake(id)?.let { openFullscreen(it) }
                }
            } finally {
                // Removes the entry only if it still belongs to this job, so a newer job for the
                // same id is not evicted.
                if (wakeLinkJobs[id] == coroutineContext[Job]) wakeLinkJobs.remove(id)
            }
        }
        wakeLinkJobs[id] = job
        job.start()
    }

    fun openGuide(query: String?) {
        supersedeLauncher()
        // A blank or whitespace-only query becomes null rather than an empty filter.
        _externalGuideQuery.value = query?.trim()?.takeIf { it.isNotEmpty() }
        goTo(Screen.Guide)
    }

    fun exitFullscreen() {
        _fullscreen.value = false
        zapJob?.cancel()
        _pendingId.value = null
        _switchRequest.value = null
        timeshiftJob?.cancel()
        // Read before playJob is cancelled below, which would make the active check false.
        val activeFailover = requestedTarget.takeIf { playJob?.isActive == true }
        val onPreviewScreen = foreground &&
            playbackVisible()
        if (!onPreviewScreen) player.releaseForBackground()
        val failoverState = requestedTarget ?: player.state.value.target
        val resumePreviewInline = onPreviewScreen && failoverState != null &&
            player.retainPendingRestore(failoverState)
        playJob?.cancel()
        val currentTarget = player.state.value.target
        if (!onPreviewScreen) {
            invalidateDeliveryRefresh()
            zapJob?.cancel()
            timeshiftJob?.cancel()
            _pendingId.value = null
            _switchRequest.value = null
        } else {
            // Fallback order: the in-flight request, then the player's pending failover, then
            // whatever is playing now.
            val failoverTarget: PlayTarget? = activeFailover ?: player.pendingFailover() ?: currentTarget
            // Playback restarts only if the target changed by identity, is not live, is local, or
            // an inline resume was retained.
            if ((resumePreviewInline || failoverTarget !== currentTarget ||
                        failoverTarget !is PlayTarget.Live ||
                        player.state.value.localPlayback) &&
                failoverTarget != null
            ) {
                failoverTarget.channel?.let { channel ->
                    startPlayback(PlayTarget.Live(channel),
                            muted = !container.settings.value.previewSound)
                }
            }
            // The preview mute setting applies even when playback is not restarted.
            player.setMuted(!container.settings.value.previewSound)
        }
    }

}
