package com.talvetor.tv.data.epg

import java.io.IOException

/**
 * The XMLTV feed is too large to load.
 * A distinct subtype so the caller can tell this failure apart from other I/O errors.
 */
internal class XmltvTooLarge(message: String) : IOException(message)
