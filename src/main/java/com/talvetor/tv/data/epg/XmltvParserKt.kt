@file:JvmName("XmltvParserKt")

package com.talvetor.tv.data.epg

/** True when the text consists only of dots, ellipses and whitespace. */
internal fun isPlaceholder(text: String): Boolean =
    text.all { it == '.' || it == '…' || it.isWhitespace() }
