/*
 * Defines the app's text scale as TextStyle values, all set in Golos, from a 34sp bold display
 * style down to 12sp captions; copy() can replace single styles.
 */
package com.talvetor.tv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The large styles use negative letter spacing to tighten big text, while label and caption add
 * spacing at small sizes. label and small share size and line height and differ only in weight and
 * spacing. mono keeps Golos but turns on the tnum feature, so all digits have the same width and
 * numbers line up in columns.
 */
data class GlType(
    val display: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 40.sp, letterSpacing = (-0.4).sp),
    val headline: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 30.sp, letterSpacing = (-0.2).sp),
    val title: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 18.sp, lineHeight = 24.sp),
    val body: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 21.sp),
    val label: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 17.sp, letterSpacing = 0.1.sp),
    val small: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 17.sp),
    val caption: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 15.sp, letterSpacing = 0.5.sp),
    val mono: TextStyle = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 20.sp, fontFeatureSettings = "tnum"),
)
