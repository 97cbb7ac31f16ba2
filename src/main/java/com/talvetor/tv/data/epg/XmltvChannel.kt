/*
 * One XMLTV channel: its id, display names and optional icon.
 */
package com.talvetor.tv.data.epg

data class XmltvChannel(val id: String, val names: List<String>, val icon: String?)
