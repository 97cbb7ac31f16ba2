/*
 * Bundles a rail entry's target screen with its title and icon.
 */
package com.talvetor.tv.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

import com.talvetor.tv.ui.Screen

internal data class RailItem(val screen: Screen, val title: String, val icon: ImageVector)
