package com.talvetor.tv.ui.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvetor.tv.data.model.Channel
import com.talvetor.tv.data.model.playbackKey
import com.talvetor.tv.player.RibbonPreviewPlayer
import com.talvetor.tv.ui.MainViewModel
import com.talvetor.tv.ui.components.LiveDot

/**
 * Content of a channel tile body: a muted preview while the tile has a stream
 * and the ribbon preview player exists, and the LIVE dot when [playing].
 */
@Composable
internal fun BoxScope.ChannelTileContent(
    stream: Channel?,
    playing: Boolean,
    preview: RibbonPreviewPlayer?,
    previewKey: State<String?>,
    vm: MainViewModel,
    channel: Channel
) {
    // Without a stream or a preview player no preview is drawn, but the LIVE dot below is still
    // decided by playing alone.
    if (stream != null && preview != null) {
        // The stream's playback key, as a string, is compared with previewKey to mark which tile's
        // preview is the playing one.
        val streamId = stream.playbackKey().toString()
        val isPlaying = previewKey.value == streamId
        // The preview is admitted only when both the tile's channel and its stream are.
        PreviewSurface(
            preview,
            stream,
            isPlaying,
            remember(vm, channel, stream) {
                { vm.player.previewAdmitted(channel) && vm.player.previewAdmitted(stream) }
            }
        )
    }
    if (playing) {
        LiveDot(Modifier.align(Alignment.TopStart).padding(2.dp))
    }
}
