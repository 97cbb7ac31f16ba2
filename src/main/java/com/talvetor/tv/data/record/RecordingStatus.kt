/*
 * The three states of a recording: in progress, finished, or interrupted.
 */
package com.talvetor.tv.data.record

enum class RecordingStatus {
    RECORDING,
    COMPLETE,
    INTERRUPTED,
}
