package com.talvetor.tv.player

/** Where a sampled video frame is copied; reads it back as the gray grid [StillDetector] hashes. */
interface FrameTarget {
    fun readGray(gray: IntArray)
}
