package com.zenvivex.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Read and write accessors for the player's state holders, and the helper that shows the controls.

private fun playbackError(delegate: MutableState<String?>): String? = delegate.value

/**
 * Every setter here writes straight into the holder it is given, so readers of that holder see the
 * change on their next recomposition. Passing the wrong holder silently updates a different piece
 * of player state.
 */
internal fun setPlaybackError(delegate: MutableState<String?>, value: String?) { delegate.value = value }

internal fun isPlaying(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setIsPlaying(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun controlsVisible(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setControlsVisible(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun controlsPulse(delegate: MutableState<Int>): Int = delegate.value

private fun setControlsPulse(delegate: MutableState<Int>, value: Int) { delegate.value = value }

/**
 * Reads longValue rather than value, so the position is read without boxing a Long. The other
 * MutableLongState accessors follow the same rule.
 */
private fun position(delegate: MutableLongState): Long = delegate.longValue

private fun setPosition(delegate: MutableLongState, value: Long) { delegate.longValue = value }

private fun duration(delegate: MutableLongState): Long = delegate.longValue

private fun setDuration(delegate: MutableLongState, value: Long) { delegate.longValue = value }

private fun audioTrackCount(delegate: MutableState<Int>): Int = delegate.value

private fun setAudioTrackCount(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun subtitleTrackCount(delegate: MutableState<Int>): Int = delegate.value

private fun setSubtitleTrackCount(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun subtitleNotice(delegate: MutableState<String?>): String? = delegate.value

internal fun setSubtitleNotice(delegate: MutableState<String?>, value: String?) { delegate.value = value }

private fun externalSubtitleUrl(delegate: MutableState<String?>): String? = delegate.value

internal fun setExternalSubtitleUrl(delegate: MutableState<String?>, value: String?) { delegate.value = value }

private fun subtitleLoading(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setSubtitleLoading(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun subtitleResults(delegate: MutableState<List<SubtitleSearchResult>>): List<SubtitleSearchResult> = delegate.value

internal fun setSubtitleResults(delegate: MutableState<List<SubtitleSearchResult>>, value: List<SubtitleSearchResult>) { delegate.value = value }

internal fun subtitleResultIndex(delegate: MutableState<Int>): Int = delegate.value

/**
 * Stores the index as given, with no range check against subtitleResults, so readers must handle
 * an index outside the list, such as 5 when the list holds 3 results.
 */
internal fun setSubtitleResultIndex(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun pendingSubtitleSeek(delegate: MutableLongState): Long = delegate.longValue

internal fun setPendingSubtitleSeek(delegate: MutableLongState, value: Long) { delegate.longValue = value }

private fun audioMenuOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setAudioMenuOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun subtitleMenuOpen(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setSubtitleMenuOpen(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

internal fun streamAttempt(delegate: MutableState<Int>): Int = delegate.value

internal fun setStreamAttempt(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun reconnectToken(delegate: MutableState<Int>): Int = delegate.value

private fun setReconnectToken(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun resizeMode(delegate: MutableState<Int>): Int = delegate.value

private fun setResizeMode(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun audioIndex(delegate: MutableState<Int>): Int = delegate.value

private fun setAudioIndex(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun subtitleIndex(delegate: MutableState<Int>): Int = delegate.value

internal fun setSubtitleIndex(delegate: MutableState<Int>, value: Int) { delegate.value = value }

private fun preferredAudioApplied(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setPreferredAudioApplied(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun initialResumeDone(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setInitialResumeDone(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun loadingNextVisible(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setLoadingNextVisible(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun playbackEnded(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setPlaybackEnded(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun autoNextTriggered(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setAutoNextTriggered(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

// Makes the controls visible and bumps the pulse so the auto-hide timer restarts.
internal fun showControls(controlsVisibleDelegate: MutableState<Boolean>, controlsPulseDelegate: MutableState<Int>) {
    setControlsVisible(controlsVisibleDelegate, true)
    // Incrementing guarantees a new pulse value even when the controls were already shown, so
    // anything keyed on the pulse restarts. If the holder uses the default structural equality
    // policy, writing true into an already visible flag would not notify readers. After
    // Int.MAX_VALUE the sum wraps to Int.MIN_VALUE, which is still a new value.
    setControlsPulse(controlsPulseDelegate, controlsPulse(controlsPulseDelegate) + 1)
}
