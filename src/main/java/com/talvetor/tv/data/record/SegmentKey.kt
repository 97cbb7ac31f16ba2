/*
 * Holds a segment's key location and an optional iv byte array.
 */
package com.talvetor.tv.data.record

class SegmentKey(
    val uri: String,
    val iv: ByteArray?
)
