/*
 * Holds the observable state of a dialog that offers two plans for one programme: switching its
 * channel on at the programme start, or recording it. Each submit first checks the exact-alarm
 * permission and, if it is missing, opens that settings screen. The wake path also sends the user
 * once to the overlay settings. Saving runs in the view model's scope and updates message, busy
 * and the saved flags.
 */
package com.talvetor.tv.ui.record

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.Programme
import com.talvetor.tv.data.record.ChannelWakePolicy
import com.talvetor.tv.data.record.ScheduledRecordings
import com.talvetor.tv.ui.MainViewModel
import kotlinx.coroutines.launch

/**
 * When validate is given, it is called at save time instead of using the constructor pair, and a
 * null result stops the save with a stale-programme message.
 */
class SchedulePlanDialogState(
    val channel: Channel,
    val programme: Programme,
    val validate: (suspend () -> Pair<Channel, Programme>?)? = null,
) {
    var message by mutableStateOf(
        "Выберите действие. Приставка должна быть включена; для обоих планов нужен точный будильник.",
    )
    var wakeSaved by mutableStateOf(false)
    var recordSaved by mutableStateOf(false)
    var busy by mutableStateOf(false)

    /**
     * Plain field rather than Compose state, since only the submit logic reads it. After the first
     * trip to overlay settings, the next press saves even if the permission is still missing.
     */
    var overlayAsked = false

    fun submitWake(vm: MainViewModel, context: Context) {
        if (busy || wakeSaved) return
        val schedules = vm.container.schedules
        if (!schedules.permitted()) {
            askExactAlarm(schedules, context)
        } else {
            // Без разрешения «Поверх других приложений» канал включится,
            // только если приложение открыто.
            val canDrawOverlays = Settings.canDrawOverlays(context)
            // Saves at once if the policy allows a launch for this SDK and overlay state, or if
            // the user was already asked. overlayMissing is the negation of the same check, so the
            // saved message warns about the limitation.
            if (ChannelWakePolicy.launchAllowed(Build.VERSION.SDK_INT, canDrawOverlays, false) ||
                overlayAsked
            ) {
                save(vm, wake = true, overlayMissing = !ChannelWakePolicy.launchAllowed(Build.VERSION.SDK_INT, canDrawOverlays, false))
            } else {
                overlayAsked = true
                message =
                    "Чтобы канал включался, когда приложение свёрнуто, разрешите GreenLine TV " +
                    "«Поверх других приложений», вернитесь и нажмите ещё раз"
                runCatching {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }.onFailure {
                    // Окна настроек нет — не блокируем план.
                    overlayAsked = true
                    save(vm, wake = true, overlayMissing = true)
                }
            }
        }
    }

    fun submitRecord(vm: MainViewModel, context: Context) {
        if (busy || recordSaved) return
        val schedules = vm.container.schedules
        if (!schedules.permitted()) {
            askExactAlarm(schedules, context)
        } else {
            save(vm, wake = false, overlayMissing = false)
        }
    }

    private fun askExactAlarm(schedules: ScheduledRecordings, context: Context) {
        message = "Разрешите точные будильники, вернитесь и повторите"
        runCatching {
            context.startActivity(schedules.permissionIntent())
        }.onFailure {
            message = "На этой приставке нет экрана разрешения точных будильников"
        }
    }

    private fun save(vm: MainViewModel, wake: Boolean, overlayMissing: Boolean) {
        // Setting busy before launching makes repeated presses return early in both submits. The
        // finally block clears it even if validate or the schedule call throws.
        busy = true
        val schedules = vm.container.schedules
        vm.viewModelScope.launch {
            try {
                val resolved = if (validate != null) validate.invoke() else channel to programme
                val result = when {
                    resolved == null -> "Передача устарела или канал недоступен. План не сохранён."
                    wake -> schedules.addWake(resolved.first, resolved.second.start)
                    else -> schedules.add(resolved.first, resolved.second)
                }
                // Success is recognised only by the result text's prefix. Any other text,
                // including the stale message above, leaves the saved flag false so the button can
                // be pressed again.
                val accepted = result.startsWith("Запланировано.")
                if (wake) wakeSaved = accepted else recordSaved = accepted
                message = if (accepted && wake && overlayMissing) {
                    "$result. Без разрешения «Поверх других приложений» канал включится, " +
                    "только если GreenLine TV открыт"
                } else {
                    result
                }
            } finally {
                busy = false
            }
        }
    }
}
