/*
 * Draws a bitmap obtained through LogoLoader at the pixel size of the given dp bounds, and shows
 * the placeholder slot until one exists. The dp sizes become pixels once for each density and
 * size. The state starts from the loader's synchronous cache, and a coroutine effect keyed on the
 * same values loads only when that first value is empty.
 */
package com.talvetor.tv.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.talvetor.tv.core.image.LogoLoader

/**
 * 远程图片：先读 [LogoLoader.cached] 的同步缓存，未命中时在协程里 [LogoLoader.load]；
 * 加载完成前显示 [placeholder]。
 */
@Composable
fun RemoteImage(
    url: String?,
    loader: LogoLoader,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    placeholder: @Composable () -> Unit = {},
) {
    val density = LocalDensity.current
    // The pixel size is part of every cache lookup and load, so a density change re-keys both the
    // state below and the effect.
    val pxW = remember(density, width) { with(density) { width.roundToPx() } }
    val pxH = remember(density, height) { with(density) { height.roundToPx() } }

    // The state is keyed on the url and the pixel size, so a new image starts from its own cache
    // lookup instead of the previous bitmap; a null url starts empty.
    val state = remember(url, pxW, pxH) {
        mutableStateOf<Bitmap?>(url?.let { loader.cached(it, pxW, pxH) })
    }

    LaunchedEffect(url, pxW, pxH) {
        if (url.isNullOrBlank()) {
            state.value = null
            return@LaunchedEffect
        }
        // A cache hit stored when the state was created skips the load.
        if (state.value != null) return@LaunchedEffect
        // Writing the loaded result into the state recomposes the Box below.
        state.value = loader.load(url, pxW, pxH)
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val bmp = state.value
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            placeholder()
        }
    }
}
