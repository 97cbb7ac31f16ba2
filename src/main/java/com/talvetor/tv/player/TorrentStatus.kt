/*
 * Status text for one channel's torrent; detail falls back to label.
 */
package com.talvetor.tv.player

data class TorrentStatus(
  val channelId: String,
  val label: String,
  val detail: String = label,
)
