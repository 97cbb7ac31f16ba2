/*
 * Names each settings screen, from Root to the detail sub-pages.
 */
package com.talvetor.tv.ui.settings

enum class SettingsPage { Root, Playlists, AddPlaylist, EpgSources, EpgSource, RecordingStorage, UnsortedGroups, Parental, AceEngine, AcePort }
