package com.talvetor.tv.ui.components

/** Which character grid is showing. */
internal enum class KeyboardLayout { Text, Url }
