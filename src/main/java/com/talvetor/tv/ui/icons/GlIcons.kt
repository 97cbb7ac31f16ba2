/*
 * Builds each icon only when it is first read, as a 24x24 vector with a single black path. Small
 * PathBuilder helpers make the shapes: poly joins coordinate pairs into a closed outline, and
 * rect, regular and star all work out corner points and pass them to poly. circle draws two half
 * arcs. The default NonZero fill merges overlapping pieces into one solid area, while EvenOdd lets
 * an inner shape cut a hole.
 */
package com.talvetor.tv.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The app's icons. The art is missing: each one is a plain placeholder, one solid shape on a
 * 24x24 grid, different for every icon so they can be told apart. GlIcon tints them.
 */
object GlIcons {
    /**
     * The lazy delegate builds each vector once, on first access, and returns that same instance
     * after that.
     */
    val play: ImageVector by lazy { icon("play") { poly(8f, 5f, 19f, 12f, 8f, 19f) } }
    val pause: ImageVector by lazy { icon("pause") { rect(6f, 5f, 10f, 19f); rect(14f, 5f, 18f, 19f) } }
    val chevronLeft: ImageVector by lazy { icon("chevronLeft") { poly(16f, 4f, 13f, 4f, 5f, 12f, 13f, 20f, 16f, 20f, 8f, 12f) } }
    val chevronRight: ImageVector by lazy { icon("chevronRight") { poly(8f, 4f, 11f, 4f, 19f, 12f, 11f, 20f, 8f, 20f, 16f, 12f) } }
    val chevronDown: ImageVector by lazy { icon("chevronDown") { poly(4f, 8f, 4f, 11f, 12f, 19f, 20f, 11f, 20f, 8f, 12f, 16f) } }
    val record: ImageVector by lazy { icon("record") { circle(12f, 12f, 7f) } }
    /**
     * With EvenOdd, the radius-5 circle cuts a hole in the radius-9 circle, which leaves a ring 4
     * units wide.
     */
    val now: ImageVector by lazy { icon("now", PathFillType.EvenOdd) { circle(12f, 12f, 9f); circle(12f, 12f, 5f) } }
    /**
     * Six corners at radius 9 with no turn give a hexagon whose points sit at x=21 and x=3 on the
     * centre line.
     */
    val archive: ImageVector by lazy { icon("archive") { regular(6, 9f, 0f) } }
    /**
     * Eight corners turned by π/8 (22.5°) put flat edges, not corners, at the top, bottom, left
     * and right.
     */
    val settings: ImageVector by lazy { icon("settings") { regular(8, 9f, (PI / 8).toFloat()) } }
    val search: ImageVector by lazy {
        // The four points (13,15), (15,13), (21,19) and (19,21) form a slanted bar that runs from
        // the edge of the circle towards the bottom-right corner.
        icon("search") { circle(10f, 10f, 6f); poly(13f, 15f, 15f, 13f, 21f, 19f, 19f, 21f) }
    }
    val check: ImageVector by lazy { icon("check") { poly(3f, 12f, 6f, 9f, 10f, 13f, 18f, 5f, 21f, 8f, 10f, 19f) } }
    val trash: ImageVector by lazy { icon("trash") { poly(5f, 6f, 19f, 6f, 17f, 21f, 7f, 21f); rect(9f, 3f, 15f, 5f) } }
    val tv: ImageVector by lazy { icon("tv") { rect(2f, 5f, 22f, 17f); rect(8f, 18f, 16f, 20f) } }
    val thumbUp: ImageVector by lazy { icon("thumbUp") { poly(12f, 3f, 20f, 12f, 15f, 12f, 15f, 21f, 9f, 21f, 9f, 12f, 4f, 12f) } }
    val thumbDown: ImageVector by lazy { icon("thumbDown") { poly(12f, 21f, 20f, 12f, 15f, 12f, 15f, 3f, 9f, 3f, 9f, 12f, 4f, 12f) } }
    val plus: ImageVector by lazy {
        // Twelve corners trace the outline of a cross with arms 4 units wide, meeting in the
        // square from 10 to 14.
        icon("plus") { poly(10f, 4f, 14f, 4f, 14f, 10f, 20f, 10f, 20f, 14f, 14f, 14f, 14f, 20f, 10f, 20f, 10f, 14f, 4f, 14f, 4f, 10f, 10f, 10f) }
    }
    val playlists: ImageVector by lazy { icon("playlists") { rect(3f, 5f, 21f, 8f); rect(3f, 10.5f, 21f, 13.5f); rect(3f, 16f, 21f, 19f) } }
    val library: ImageVector by lazy { icon("library") { rect(4f, 4f, 7f, 20f); rect(10f, 4f, 13f, 20f); poly(16f, 5f, 19f, 4f, 22f, 19f, 19f, 20f) } }
    val layers: ImageVector by lazy { icon("layers") { poly(8f, 5f, 22f, 5f, 16f, 19f, 2f, 19f) } }
    val guide: ImageVector by lazy { icon("guide") { rect(3f, 3f, 11f, 11f); rect(13f, 3f, 21f, 11f); rect(3f, 13f, 11f, 21f); rect(13f, 13f, 21f, 21f) } }
    /**
     * The star outline comes from the star helper at the end of the file.
     */
    val starFilled: ImageVector by lazy { icon("starFilled") { star() } }
}

/**
 * The viewport matches the default size, so one path unit is one dp when the icon is drawn at 24
 * dp.
 */
private fun icon(name: String, fill: PathFillType = PathFillType.NonZero, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(fill = SolidColor(Color.Black), pathFillType = fill, pathBuilder = shape)
        .build()

/**
 * The values are read as x,y pairs: the first pair starts the outline, each later pair adds a
 * straight edge, and close joins the last point back to the first.
 */
private fun PathBuilder.poly(vararg xy: Float) {
    moveTo(xy[0], xy[1])
    // For play, the six values give (8,5), (19,12) and (8,19), a triangle that points right.
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

/**
 * The corners go top-left, top-right, bottom-right, bottom-left, which is clockwise on screen
 * because y grows downward.
 */
private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) =
    poly(left, top, right, top, right, bottom, left, bottom)

/**
 * The path starts at the leftmost point, and each arc sweeps half the circle across the 2r
 * diameter. Two arcs are needed because an arc whose end is its start draws nothing.
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
    arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
    close()
}

/** A regular polygon with [sides] corners around the centre of the grid. */
private fun PathBuilder.regular(sides: Int, r: Float, turn: Float) {
    val xy = FloatArray(sides * 2)
    for (i in 0 until sides) {
        // Corner i sits i/sides of a full turn past [turn]. Because y points down, larger angles
        // move clockwise on screen.
        val a = turn + 2 * PI.toFloat() * i / sides
        // 12 is the centre of the 24-unit grid in both axes.
        xy[2 * i] = 12f + r * cos(a)
        xy[2 * i + 1] = 12f + r * sin(a)
    }
    poly(*xy)
}

/**
 * Makes ten points, 36° (π/5) apart, that alternate between an outer radius of 10 and an inner
 * radius of 4.2, starting straight up at -π/2. The centre is at y 12.5, half a unit below the grid
 * centre, so the first tip lands at (12, 2.5).
 */
private fun PathBuilder.star() {
    val xy = FloatArray(20)
    for (i in 0 until 10) {
        // Even indices are tips and odd indices are the notches between them.
        val r = if (i % 2 == 0) 10f else 4.2f
        val a = -PI.toFloat() / 2 + PI.toFloat() * i / 5
        xy[2 * i] = 12f + r * cos(a)
        xy[2 * i + 1] = 12.5f + r * sin(a)
    }
    poly(*xy)
}
