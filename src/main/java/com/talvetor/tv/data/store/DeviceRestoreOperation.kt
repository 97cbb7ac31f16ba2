/*
 * Runs a device restore as one background job on the given scope and reports through two state
 * flows: busy while it runs, then one pending outcome message that the caller must take with
 * consume before start accepts another restore. On success the channel reload is launched as a
 * separate job, so the outcome does not wait for it. On failure the message depends on
 * recoveryRequired. Every read and write of busy, outcome and nextId happens under lock.
 */
package com.talvetor.tv.data.store

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DeviceRestoreOperation(
    private val scope: CoroutineScope,
    private val restore: suspend (ByteArray) -> Boolean,
    internal val reload: suspend () -> Unit,
    private val recoveryRequired: () -> Boolean,
) {
    data class Outcome(val id: Long, val message: String)

    /**
     * Incremented before each outcome is stored, so the first outcome has id 1 and every later one
     * gets a new id.
     */
    private var nextId = 0L
    private val lock = Any()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _outcome = MutableStateFlow<Outcome?>(null)
    val outcome: StateFlow<Outcome?> = _outcome.asStateFlow()

    /** Starts a restore unless one is running or its outcome has not been consumed yet. */
    fun start(read: suspend () -> ByteArray): Boolean {
        synchronized(lock) {
            if (_busy.value || _outcome.value != null) return false
            _busy.value = true
            scope.launch {
                val message = try {
                    val bytes = read()
                    // A false result from restore is thrown as an IllegalStateException, so it
                    // gets the same failure messages as a thrown error.
                    check(restore(bytes)) { "Check failed." }
                    // Channels are reloaded in the background; failures there are ignored.
                    scope.launch {
                        try {
                            reload()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                        }
                    }
                    "Настройки и плейлисты восстановлены. " +
                        "Каналы загружаются отдельно. " +
                        "Лицензия, PIN и планы не изменены."
                } catch (e: CancellationException) {
                    // Cancellation records no outcome and only clears busy, so a later start is
                    // allowed right away.
                    synchronized(lock) { _busy.value = false }
                    throw e
                } catch (e: Exception) {
                    // Asked only after a failure, to choose between a message that the stored data
                    // needs recovery and one that nothing was replaced.
                    if (recoveryRequired()) {
                        "Восстановление не завершено. " +
                            "Запись настроек остановлена. " +
                            "Проверьте свободную память и перезапустите " +
                            "приложение для восстановления прежних данных."
                    } else {
                        "Копия повреждена, принадлежит другой установке " +
                            "или восстановление сейчас недоступно. " +
                            "Настройки и плейлисты не заменены."
                    }
                }
                // Outcome is set before busy is cleared, inside the same lock, so start never sees
                // busy false without the new outcome in place.
                synchronized(lock) {
                    nextId += 1
                    _outcome.value = Outcome(nextId, message)
                    _busy.value = false
                }
            }
        }
        return true
    }

    /** Returns and clears the pending outcome message if it has the given id. */
    fun consume(id: Long): String? {
        synchronized(lock) {
            val value = _outcome.value ?: return null
            // A different id leaves the outcome pending: with outcome id 3, consume(2) returns
            // null and start keeps returning false.
            if (value.id != id) return null
            _outcome.value = null
            return value.message
        }
    }
}
