package com.talvetor.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.talvetor.tv.ui.formatTime
import com.talvetor.tv.ui.theme.Gl
import kotlinx.coroutines.delay

/**
 * The wall clock in millis, refreshed every [intervalMs]. Ticks land on whole multiples of the
 * interval, so a 30 s tick also falls on every minute change.
 */
@Composable
fun rememberNow(intervalMs: Long = 30_000L): State<Long> =
    produceState(System.currentTimeMillis(), intervalMs) {
        while (true) {
            delay(intervalMs - System.currentTimeMillis() % intervalMs)
            value = System.currentTimeMillis()
        }
    }

/** The current time of day, HH:mm. */
@Composable
fun Clock(modifier: Modifier = Modifier) {
    val now = rememberNow()
    GlText(formatTime(now.value), modifier, style = Gl.type.mono, color = Gl.colors.textMid)
}
