/*
 * Immutable record of a settings row's key, title and displayed value.
 */
package com.talvetor.tv.ui.settings

internal data class FocusedRow(val key: String, val title: String, val value: String)
