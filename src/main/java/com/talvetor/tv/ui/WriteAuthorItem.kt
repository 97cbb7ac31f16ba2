/*
 * Renders a title-style text reading "Write to the author". It uses the same 20 dp horizontal and
 * 12 dp vertical padding as the close-application item.
 */
package com.talvetor.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetor.tv.ui.components.GlText
import com.talvetor.tv.ui.theme.Gl

@Composable
fun BoxScope.WriteAuthorItem(focused: Boolean) = GlText(
    "Написать автору",
    Modifier
        .padding(horizontal = 20.dp, vertical = 12.dp),
    style = Gl.type.title
)
