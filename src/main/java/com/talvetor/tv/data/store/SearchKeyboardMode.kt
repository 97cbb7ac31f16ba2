/*
 * Search keyboard choices, each with a Russian display title.
 */
package com.talvetor.tv.data.store

enum class SearchKeyboardMode(val title: String) {
    BUILT_IN("Встроенная"), SYSTEM("Системная Android")
}
