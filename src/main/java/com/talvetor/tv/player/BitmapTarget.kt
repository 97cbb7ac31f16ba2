/*
 * Wraps a 32×18 bitmap as a FrameTarget, copying its 576 pixels and passing them to
 * FrameSampler.downsample.
 */
package com.talvetor.tv.player

import android.graphics.Bitmap

class BitmapTarget : FrameTarget {
    val bitmap: Bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)
    private val pixels = IntArray(576)

    override fun readGray(gray: IntArray) {
        bitmap.getPixels(pixels, 0, 32, 0, 0, 32, 18)
        FrameSampler.downsample(pixels, gray)
    }
}
