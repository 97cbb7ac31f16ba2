/*
 * Carries one tab's id, title, count and editable flag, false unless given.
 */
package com.talvetor.tv.ui

data class GroupTab(
    val id: String,
    val title: String,
    val count: Int,
    val editable: Boolean = false,
)
