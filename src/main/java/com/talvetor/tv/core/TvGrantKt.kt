/*
 * Builds JSON request bodies for TvGrant's licensing calls, under a fixed JVM class name.
 */
@file:JvmName("TvGrantKt")

package com.talvetor.tv.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal fun String.toRequestBodyCompat(): RequestBody =
    toRequestBody("application/json; charset=utf-8".toMediaType())
