/*
 * One storage location with its label, free and total bytes, and removability.
 */
package com.talvetor.tv.data.record

data class StorageOption(val path: String, val label: String, val freeBytes: Long, val totalBytes: Long, val removable: Boolean)
