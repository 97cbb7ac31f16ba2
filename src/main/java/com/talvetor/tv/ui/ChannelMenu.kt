/*
 * Holds a channel together with a nullable successor id, visible only in this file.
 */
package com.talvetor.tv.ui

import com.talvetor.tv.data.model.Channel

private data class ChannelMenu(val channel: Channel, val successorId: String?)
