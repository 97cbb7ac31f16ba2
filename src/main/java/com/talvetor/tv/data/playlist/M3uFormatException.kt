package com.talvetor.tv.data.playlist

/**
 * Ошибка формата M3U-плейлиста.
 */
class M3uFormatException(message: String) : Exception(message)
