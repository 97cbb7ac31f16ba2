/*
 * Notice text with a failure flag; the id defaults to an incremented counter value.
 */
package com.talvetor.tv.ui.record

internal data class Notice(val text: String, val failed: Boolean, val id: Long = NOTICE_IDS.incrementAndGet())
