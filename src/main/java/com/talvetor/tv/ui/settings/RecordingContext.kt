/*
 * Groups storage options, the active directory and a busy flag; active is null without options or
 * a matching path.
 */
package com.talvetor.tv.ui.settings

import com.talvetor.tv.data.record.StorageOption

internal data class RecordingContext(
    val options: List<StorageOption>?,
    val activeDir: String?,
    val busy: Boolean,
) {
    val active: StorageOption? get() = options?.find { it.path == activeDir }
}
