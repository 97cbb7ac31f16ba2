/*
 * Builds the video quality menu and a status line from the available tracks and the user's
 * preference. qualityOptions puts an Auto entry first, then one entry per distinct group/track id
 * pair. qualityLabel joins the chosen variant with the height actually playing.
 */
package com.talvetor.tv.player

fun qualityOptions(tracks: List<TrackOption>, preference: VideoQualityPreference): List<VideoQualityOption> =
    buildList {
        // Auto is selected only when the preference is Auto. For explicit keys, groupId "ab" with
        // trackId "1" gives "2:ab1", while "a" with "b1" gives "1:ab1".
        add(
            VideoQualityOption(
                key = "auto",
                label = "Авто",
                track = null,
                selected = preference == VideoQualityPreference.Auto,
            ),
        )

        // One option per group/track pair; the key is length-prefixed so groupId and trackId cannot run together.
        tracks
            .distinctBy { it.groupId to it.trackId }
            .forEach { track ->
                add(
                    VideoQualityOption(
                        key = "${track.groupId.length}:${track.groupId}${track.trackId}",
                        label = track.label,
                        track = track,
                        selected = preference == VideoQualityPreference.Explicit(track.groupId, track.trackId),
                    ),
                )
            }
    }

fun qualityLabel(tracks: List<TrackOption>, preference: VideoQualityPreference, actualHeight: Int): String {
    val selected =
        when (preference) {
            VideoQualityPreference.Auto -> "Авто"
            is VideoQualityPreference.Explicit ->
                tracks.firstOrNull {
                    // If no track matches the explicit preference, the label reports the choice as
                    // unavailable.
                    it.groupId == preference.groupId && it.trackId == preference.trackId
                }?.let { "Выбрано ${it.label}" }
                    ?: "Выбранный вариант недоступен"
        }
    // A height of 720 gives "720p"; zero or a negative height shows the unknown text.
    val actual = if (actualHeight > 0) "${actualHeight}p" else "неизвестно"
    // Example result for Auto at 720: "Авто · сейчас 720p".
    return "$selected · сейчас $actual"
}
