/*
 * Holds one laid-out list item's index, offset and size.
 */
package com.talvetor.tv.ui.home

data class ChannelFocusItem(val index: Int, val offset: Int, val size: Int)
