/*
 * Decides whether a format is SD interlaced H.264, so VisionVideoRenderer can treat those streams
 * differently. A format passes only if it is H.264 with width 1..720 and height 576, and its
 * initialization data holds an SPS whose frame_mbs_only_flag is false.
 */
@file:JvmName("VisionRenderersFactoryKt")

package com.talvetor.tv.player

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.container.NalUnitUtil

internal const val VISION_MODEL = "Vision"
internal const val VISION_DEVICE = "bm221"

/**
 * SD(폭 1..720, 높이 576) H.264 중 SPS frame_mbs_only_flag=0 (interlaced) 인 경우 true.
 */
internal fun isVisionInterlacedAvc(format: Format): Boolean {
    if (format.sampleMimeType != MimeTypes.VIDEO_H264) return false
    if (format.width !in 1..720 || format.height != 576) return false
    val csd = format.initializationData
    if (csd.isEmpty()) return false
    for (buffer in csd) {
        // 선두의 3/4 바이트 start code 는 건너뛰고, 없으면 0 부터 NAL 헤더로 본다.
        var i = 0
        // For example, 00 00 00 01 67 gives i = 3, and byte 3 is 1, so nalStart = 4.
        while (i < buffer.size && buffer[i] == 0.toByte()) i++
        val nalStart = if (i in 2..3 && i < buffer.size && buffer[i] == 1.toByte()) i + 1 else 0
        if (nalStart >= buffer.size) continue
        // The low 5 bits are the NAL unit type, and 7 is an SPS; 0x67 & 0x1F = 7.
        if ((buffer[nalStart].toInt() and 0x1F) != 7) continue
        val noInterlace = try {
            // An SPS that fails to parse skips only that buffer; later buffers are still checked.
            NalUnitUtil.parseSpsNalUnit(buffer, nalStart, buffer.size).frameMbsOnlyFlag
        } catch (_: RuntimeException) {
            continue
        }
        if (!noInterlace) return true
    }
    return false
}
