package com.talvetor.tv.player

/** The Ace engine's connection status, as [AceEngine.connectionStatus] emits it. */
typealias ConnectionStatus = TorrentStatus
