/*
 * Sizes a box for video inside the parent according to an aspect mode and hosts a
 * PlaybackSurfaceView in that box. The video's width-to-height ratio and the parent's constraint
 * ratio together decide the box size. The parent centers the box and clips any part that
 * overflows. On each update the view's visibility is set, the player is passed to bind, and the
 * caller receives the view through onSurface. On release the caller receives null before the view
 * is bound to null.
 */
package com.talvetor.tv.ui.components

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import com.talvetor.tv.data.store.AspectMode

@Composable
fun VideoStage(
    player: ExoPlayer?,
    videoWidth: Int,
    videoHeight: Int,
    aspectMode: AspectMode,
    modifier: Modifier = Modifier,
    onSurface: ((SurfaceView?) -> Unit)? = null,
    visible: Boolean = true
) {
    // Zero or negative dimensions fall back to 16:9, so the divisions below never divide by zero.
    val videoAspect = if (videoWidth > 0 && videoHeight > 0) {
        videoWidth.toFloat() / videoHeight.toFloat()
    } else {
        16f / 9f
    }

    BoxWithConstraints(
        contentAlignment = Alignment.Center,
        modifier = modifier.clipToBounds()
    ) {
        val hostWidth = maxWidth
        val hostHeight = maxHeight
        // A zero max height treats the container as matching the video, so ZOOM and FIT take their
        // else branches.
        val containerAspect = if (hostHeight.value > 0f) {
            hostWidth.value / hostHeight.value
        } else {
            videoAspect
        }

        val stageModifier = when (aspectMode) {
            AspectMode.STRETCH -> Modifier.fillMaxSize()
            // FILL always spans the full width and derives the height from it; 16:9 video in a
            // 1000x1000 host gets a box 562.5dp tall, and a taller video overflows and is clipped.
            AspectMode.FILL -> Modifier
                .width(hostWidth)
                .height((hostWidth.value / videoAspect).dp)
            // ZOOM covers the host: 16:9 video in a 1000x1000 host becomes 1000dp tall and about
            // 1778dp wide, and clipToBounds crops the sides.
            AspectMode.ZOOM -> if (videoAspect > containerAspect) {
                Modifier
                    .height(hostHeight)
                    .width((hostHeight.value * videoAspect).dp)
            } else {
                Modifier
                    .width(hostWidth)
                    .height((hostWidth.value / videoAspect).dp)
            }
            // FIT stays inside the host: the same video becomes 1000 by 562.5dp, leaving empty
            // bands above and below.
            AspectMode.FIT -> if (videoAspect > containerAspect) {
                Modifier
                    .width(hostWidth)
                    .height((hostWidth.value / videoAspect).dp)
            } else {
                Modifier
                    .height(hostHeight)
                    .width((hostHeight.value * videoAspect).dp)
            }
        }

        Box(
            contentAlignment = Alignment.TopStart,
            modifier = stageModifier
        ) {
            // update runs again on recomposition, so visibility, binding and onSurface follow the
            // latest arguments; INVISIBLE rather than GONE keeps the view in layout.
            AndroidView(
                factory = { context ->
                    PlaybackSurfaceView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { surfaceView ->
                    onSurface?.invoke(null)
                    surfaceView.bind(null)
                },
                update = { surfaceView ->
                    surfaceView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                    surfaceView.bind(player)
                    onSurface?.invoke(surfaceView)
                }
            )
        }
    }
}
