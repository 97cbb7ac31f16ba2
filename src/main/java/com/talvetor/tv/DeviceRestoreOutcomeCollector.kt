/*
 * Shows restore outcomes on the activity and skips null values.
 */
package com.talvetor.tv

import com.talvetor.tv.data.store.DeviceRestoreOperation
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceRestoreOutcomeCollector(
    private val operation: DeviceRestoreOperation,
    private val activity: MainActivity,
) : FlowCollector<DeviceRestoreOperation.Outcome?> {
    override suspend fun emit(value: DeviceRestoreOperation.Outcome?) {
        value ?: return
        // A message is shown only when consume returns non-null for the outcome's id, and a null
        // result shows nothing.
        operation.consume(value.id)?.let { activity.documentMessage(it) }
    }
}
