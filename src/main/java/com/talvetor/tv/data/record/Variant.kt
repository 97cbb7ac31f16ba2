package com.talvetor.tv.data.record

internal class Variant(val url: String, val bandwidth: Long, val height: Int)
