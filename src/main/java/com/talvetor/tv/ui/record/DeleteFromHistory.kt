package com.talvetor.tv.ui.record

import androidx.compose.runtime.MutableState

import com.talvetor.tv.data.record.RecordingPlan
import com.talvetor.tv.ui.MainViewModel

// Убирает план из истории записей, сообщает об итоге и просит вернуть фокус.
internal suspend fun deleteFromHistory(
    vm: MainViewModel,
    plan: RecordingPlan,
    notice: MutableState<Notice?>,
    refocus: MutableState<Boolean>,
) {
    val ok = vm.container.schedules.deleteHistory(plan.id)
    notice.value = if (ok) Notice("Удалено из истории: ${plan.title}", failed = false) else Notice("Не удалось удалить из истории", failed = true)
    // Refocus is requested on both outcomes; only the notice and its failed flag differ.
    refocus.value = true
}
