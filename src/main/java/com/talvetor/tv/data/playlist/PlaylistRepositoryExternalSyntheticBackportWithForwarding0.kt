/*
 * Declares an empty singleton object with no members or state.
 */
package com.talvetor.tv.data.playlist

object PlaylistRepositoryExternalSyntheticBackportWithForwarding0
