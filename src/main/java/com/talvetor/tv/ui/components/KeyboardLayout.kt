package com.talvetor.tv.ui.components

/** Which character grid is showing. */
enum class KeyboardLayout { Text, Url }
