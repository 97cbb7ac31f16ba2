/*
 * Describes a variant by its URL, bandwidth and height.
 */
package com.talvetor.tv.data.record

class Variant(val url: String, val bandwidth: Long, val height: Int)
