/*
 * Wraps the companion's syncDirectory as a plain (File) -> Unit by delegation.
 */
package com.talvetor.tv.data.record.export

import java.io.File

private class JournalSyncReference(
    private val receiver: RecordingArtifactSource.Companion,
) : (File) -> Unit by receiver::syncDirectory
