package com.talvetor.tv.ui.components

/** A field's text in four pieces: head, before, after and tail. */
data class FieldWindow(
    val head: String,
    val before: String,
    val after: String,
    val tail: String,
)
