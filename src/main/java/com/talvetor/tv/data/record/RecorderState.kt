package com.talvetor.tv.data.record

/**
 * State of the recorder, one variant per stage of a capture.
 */
sealed interface RecorderState {
    /** No active capture. */
    data object Idle : RecorderState

    /** Recording request accepted, capture not yet running. */
    data class Preparing(val channelId: String, val channelName: String) : RecorderState

    /** Capture is running and writing to [Recording.filePath]. */
    data class Active(val recording: Recording) : RecorderState

    /** Stop requested, capture is winding down. */
    data class Stopping(val recording: Recording) : RecorderState

    /** Recording completed. */
    data class Finished(val recording: Recording) : RecorderState

    /** Recording failed for the given reason. */
    data class Failed(val channelName: String, val reason: String) : RecorderState
}
