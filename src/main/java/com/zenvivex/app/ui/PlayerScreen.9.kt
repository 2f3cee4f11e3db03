package com.zenvivex.app.ui

import androidx.compose.ui.input.key.Key
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.zenvivex.app.data.PlaylistItem

// Helper functions of the player screen: subtitle loading and naming, time
// formatting, track listing and selection, aspect handling, and the check
// for keys that wake the player.

private fun formatTime(ms: Long): String {
    // Negative input shows as zero; 3725000 ms gives "1:02:05", 65000 ms gives "01:05".
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

private fun loadSubtitleOption(
    item: PlaylistItem,
    seriesTitle: String?,
    currentOptions: List<SubtitleSearchResult>,
    currentIndex: Int
): SubtitleLoadOutcome {
    val options = when {
        currentOptions.isNotEmpty() -> currentOptions
        else -> OpenSubtitlesClient.searchPortugueseSubtitles(item, seriesTitle)
            .getOrElse {
                // Non-local return: a failed search ends the whole function with an error outcome.
                return SubtitleLoadOutcome(
                    error = it.message ?: "Não foi possível buscar legenda."
                )
            }
            .take(5)
    }

    if (options.isEmpty()) {
        return SubtitleLoadOutcome(
            error = "Nenhuma legenda em português foi encontrada."
        )
    }

    // Reusing the cached options cycles to the next one; a fresh search starts at the first.
    val nextIndex = if (currentOptions.isNotEmpty()) (currentIndex + 1) % options.size else 0
    val selected = options[nextIndex]
    val downloaded = OpenSubtitlesClient.downloadSubtitle(selected)
    // An error outcome carries no options, so the next call searches again.
    return downloaded.fold(
        onSuccess = {
            SubtitleLoadOutcome(
                text = it,
                label = selected.displayName(),
                options = options,
                nextIndex = nextIndex
            )
        },
        onFailure = {
            SubtitleLoadOutcome(
                error = it.message ?: "Não foi possível baixar legenda."
            )
        }
    )
}

private fun SubtitleSearchResult.displayName(): String {
    val base = releaseName.ifBlank { fileName }.ifBlank { featureTitle }
    return base.ifBlank { "Legenda em português" }
}

// Cycles fit -> fill -> zoom -> fit.
private fun nextAspect(current: Int): Int = when (current) {
    AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
}

private fun aspectLabel(mode: Int): String = when (mode) {
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Tamanho: Cheio"
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Tamanho: Zoom"
    else -> "Tamanho: Original"
}

private fun audioLabel(count: Int, selected: Int): String = when {
    // selected is zero-based, so 0 of 2 shows "Áudio 1/2".
    count > 1 -> "Áudio ${selected + 1}/$count"
    else -> "Áudio"
}

private fun subtitleLabel(count: Int, selected: Int): String = when {
    count <= 0 -> "Legenda"
    selected < 0 -> "Legenda off"
    else -> "Legenda ${selected + 1}/$count"
}

private fun trackCount(player: Player, type: Int): Int {
    return player.currentTracks.groups
        .filter { it.type == type && it.isSupported }
        .sumOf { it.length }
}

private fun trackChoices(player: Player, type: Int, includeOff: Boolean): List<TrackChoice> {
    return buildList {
        // The off entry uses -1 for every index; selectTrack treats any negative index as
        // "subtitles off".
        if (includeOff) add(TrackChoice("Legenda desligada", -1, -1, -1))
        var index = 0
        // index counts only supported tracks of this type across all groups, so it is the number
        // shown to the user, while groupIndex and trackIndex locate the track inside
        // currentTracks.groups.
        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == type && group.isSupported) {
                for (trackIndex in 0 until group.length) {
                    if (!group.isTrackSupported(trackIndex)) continue
                    val format = group.getTrackFormat(trackIndex)
                    // "und" is the ISO 639 code for an undetermined language, so it is left out of
                    // the label like a blank one.
                    val language = format.language?.takeIf { it.isNotBlank() && it != "und" }?.uppercase()
                    val title = format.label?.takeIf { it.isNotBlank() }
                    val label = listOfNotNull(
                        if (type == C.TRACK_TYPE_AUDIO) "Áudio" else "Legenda",
                        (index + 1).toString(),
                        language,
                        title
                    ).joinToString(" - ")
                    add(TrackChoice(label, index, groupIndex, trackIndex))
                    index++
                }
            }
        }
    }
}

private fun selectTrack(player: Player, type: Int, choice: TrackChoice) {
    val params = player.trackSelectionParameters.buildUpon()
    // A negative index is the "subtitles off" choice.
    if (choice.index < 0) {
        // This always disables text tracks, whatever type was passed.
        params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
    } else {
        // Group positions can shift when tracks change; if the group is gone, the existing
        // parameters are applied unchanged.
        val group = player.currentTracks.groups.getOrNull(choice.groupIndex)
        if (group != null) {
            params.setTrackTypeDisabled(type, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, choice.trackIndex))
        }
    }
    player.trackSelectionParameters = params.build()
}

private fun applyAspectToPlayer(player: Player, mode: Int) {
    (player as? ExoPlayer)?.videoScalingMode = if (mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
        C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    } else {
        C.VIDEO_SCALING_MODE_SCALE_TO_FIT
    }
}

private fun Key.isPlayerWakeKey(): Boolean {
    return this == Key.DirectionUp ||
        this == Key.DirectionDown ||
        this == Key.DirectionLeft ||
        this == Key.DirectionRight ||
        this == Key.DirectionCenter ||
        this == Key.Enter ||
        this == Key.NumPadEnter
}
