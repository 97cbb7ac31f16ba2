/*
 * Maps busy and saved flags to button captions, and saved wins over busy, so a completed plan
 * keeps its final label.
 */
package com.talvetor.tv.ui.record

object SchedulePlanLabels {
    fun wake(busy: Boolean, saved: Boolean): String = when {
        saved -> "Включение запланировано"
        busy -> "Сохранение…"
        else -> "Включить канал в начале передачи"
    }

    fun record(busy: Boolean, saved: Boolean): String = when {
        saved -> "Запись запланирована"
        busy -> "Сохранение…"
        else -> "Записать передачу (REC)"
    }
}
