package com.talvetor.tv.data.record

import com.talvetor.tv.data.record.export.RecordingArtifactSource
import java.io.File

/** Синхронизация каталога записей с источником артефактов. */
internal val syncArtifactDirectory: (File) -> Unit = RecordingArtifactSource.Companion::syncDirectory
