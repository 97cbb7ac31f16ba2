package com.talvetor.tv.ui

/** The out-of-player pages. */
enum class Screen { Home, Search, Guide, Recordings, Settings }
