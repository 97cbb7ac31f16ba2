/*
 * Forwards each restore outcome the operation emits to a collector that shows its message on the
 * activity.
 */
package com.talvetor.tv

import com.talvetor.tv.data.store.DeviceRestoreOperation

internal class DeviceRestoreObserver(
    private val operation: DeviceRestoreOperation,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        operation.outcome.collect(DeviceRestoreOutcomeCollector(operation, activity))
    }
}
