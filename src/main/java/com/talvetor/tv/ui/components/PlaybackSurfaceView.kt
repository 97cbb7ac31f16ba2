package com.talvetor.tv.ui.components

import android.content.Context
import android.view.SurfaceView
import androidx.media3.exoplayer.ExoPlayer

/**
 * SurfaceView that detaches itself from the previously bound player before
 * attaching to a new one.
 */
internal class PlaybackSurfaceView(context: Context) : SurfaceView(context) {
    private var boundPlayer: ExoPlayer? = null

    fun bind(player: ExoPlayer?) {
        // Rebinding the same player does nothing, so its surface isn't torn down and set again.
        if (boundPlayer == player) return
        // The old player lets go of the surface before the new one takes it. A null player just
        // unbinds.
        boundPlayer?.clearVideoSurfaceView(this)
        boundPlayer = player
        player?.setVideoSurfaceView(this)
    }
}
