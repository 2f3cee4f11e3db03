/*
 * Plays one playlist item full screen with a Media3 ExoPlayer inside a Compose overlay built for
 * remote-control keys. PlayerScreen keeps its playback state in holders remembered per item URL.
 * It builds a new player whenever the active stream URL, the external subtitle URL or the live
 * retry token changes, and a DisposableEffect releases the player being replaced. A half-second
 * polling loop copies position, duration and track counts into state, fails live streams over when
 * they buffer too long, applies the resume position and first audio track once, and saves progress
 * for movies and series. PlayerOverlay and its buttons only raise callbacks, so the playback state
 * is changed inside PlayerScreen, and subtitle search runs on the IO dispatcher through
 * loadSubtitleOption.
 */
package com.zenvivex.app.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen player for one item. When item or its URL is null, a player is still built but gets
 * no media, and the overlay shows the fallback title. seriesParent decides whether progress is
 * saved as series progress or as plain item progress. nextEpisode drives both the loading overlay
 * near the end and the automatic call to onNextEpisode once playback ends. onBack runs from the
 * back button and from the system back handler.
 */
@Composable
fun PlayerScreen(
    item: PlaylistItem?,
    seriesParent: PlaylistItem? = null,
    nextEpisode: PlaylistItem? = null,
    onNextEpisode: (PlaylistItem) -> Unit = {},
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every holder here is keyed on item?.url, so moving to another item resets all of it: the
    // error is cleared, the resume and audio flags start false again, and the auto-play guard is
    // re-armed.
    var playbackError by remember(item?.url) { mutableStateOf<String?>(null) }
    var playing by remember(item?.url) { mutableStateOf(false) }
    var controlsVisible by remember(item?.url) { mutableStateOf(true) }
    var controlsPulse by remember(item?.url) { mutableStateOf(0) }
    // positionMs and durationMs are written only by the polling loop. A duration of 0 means
    // unknown, and that value disables the seek bar, ratio seeking and the near-end check.
    var positionMs by remember(item?.url) { mutableLongStateOf(0L) }
    var durationMs by remember(item?.url) { mutableLongStateOf(0L) }
    var audioTracks by remember(item?.url) { mutableStateOf(0) }
    var subtitleTracks by remember(item?.url) { mutableStateOf(0) }
    var subtitleStatus by remember(item?.url) { mutableStateOf<String?>(null) }
    // externalSubtitleUrl is part of the player's remember key, so assigning a new URL rebuilds
    // the player with that subtitle attached to its media item.
    var externalSubtitleUrl by remember(item?.url) { mutableStateOf<String?>(null) }
    var searchingSubtitles by remember(item?.url) { mutableStateOf(false) }
    var subtitleResults by remember(item?.url) { mutableStateOf<List<SubtitleSearchResult>>(emptyList()) }
    var subtitleResultIndex by remember(item?.url) { mutableStateOf(0) }
    // Carries the playback position across the rebuild that a new subtitle causes. The player
    // builder seeks to it and then sets it back to 0.
    var pendingSubtitleSeekMs by remember(item?.url) { mutableLongStateOf(0L) }
    var audioMenuOpen by remember(item?.url) { mutableStateOf(false) }
    var subtitleMenuOpen by remember(item?.url) { mutableStateOf(false) }
    // Index into streamVariants. Raising it changes activeStreamUrl, which rebuilds the player on
    // the next variant.
    var streamAttemptIndex by remember(item?.url) { mutableStateOf(0) }
    // Bumping this token rebuilds the player for the same URL. The live stall watchdog uses it
    // once every variant has been tried.
    var liveRetryToken by remember(item?.url) { mutableStateOf(0) }
    var aspectMode by remember(item?.url) { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var selectedAudioIndex by remember(item?.url) { mutableStateOf(0) }
    // -1 means no subtitle track was picked through the menu, and subtitleLabel then reads "off"
    // whenever text tracks exist.
    var selectedSubtitleIndex by remember(item?.url) { mutableStateOf(-1) }
    // These two flags are one-shot markers for the polling loop. They are reset only when the item
    // URL changes, not when the player is rebuilt.
    var preferredTracksApplied by remember(item?.url) { mutableStateOf(false) }
    var initialResumeApplied by remember(item?.url) { mutableStateOf(false) }
    var loadingNextEpisode by remember(item?.url) { mutableStateOf(false) }
    var playbackEnded by remember(item?.url) { mutableStateOf(false) }
    // Keeps onNextEpisode from firing more than once for the same finished item if the
    // auto-advance effect restarts.
    var autoPlayTriggered by remember(item?.url) { mutableStateOf(false) }
    // These requesters are passed into the overlay to wire D-pad up and down moves between the
    // play button, the seek bar and the bottom buttons.
    val centerPlayFocusRequester = remember(item?.url) { FocusRequester() }
    val timelineFocusRequester = remember(item?.url) { FocusRequester() }
    val audioButtonFocusRequester = remember(item?.url) { FocusRequester() }
    val playerRootFocusRequester = remember(item?.url) { FocusRequester() }
    // The list of URLs the player falls back through by index. It is empty when the item has no
    // URL.
    val streamVariants = remember(item?.url) { item?.url?.let(::streamUrlVariants) ?: emptyList() }
    // An index past the end of the list falls back to the item's own URL. With zero variants,
    // index 0 gives null here and the item URL is played.
    val activeStreamUrl = streamVariants.getOrNull(streamAttemptIndex) ?: item?.url

    // Shows the overlay and bumps the pulse so the auto-hide timer restarts.
    fun showControls() {
        controlsVisible = true
        controlsPulse += 1
    }

    // A change to any of the three keys creates a new player. The DisposableEffect keyed on player
    // releases the old one, and the polling loop restarts for the new one.
    val player = remember(activeStreamUrl, externalSubtitleUrl, liveRetryToken) {
        buildIptvPlayer(
            context,
            item?.type == ContentType.LIVE,
            item?.type == ContentType.LIVE
        ).apply {
            // Without an item or URL, the player is returned with no media item and no listener,
            // so nothing plays and no error is ever reported.
            if (item != null && activeStreamUrl != null) {
                setMediaItem(mediaItemForStream(activeStreamUrl, externalSubtitleUrl))
                addListener(object : Player.Listener {
                    // Clearing the error once frames actually play removes a reconnect or failure
                    // notice as soon as the stream recovers.
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        playing = isPlaying
                        if (isPlaying) playbackError = null
                    }

                    // Reaching STATE_ENDED sets playbackEnded, which the auto-advance effect
                    // watches, and forces the controls back on screen. For series, the loading
                    // overlay flag is cleared whether or not a next episode exists.
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            playbackEnded = true
                            controlsVisible = true
                            if (item.type == ContentType.SERIES && nextEpisode == null) {
                                loadingNextEpisode = false
                            } else if (item.type == ContentType.SERIES) {
                                loadingNextEpisode = false
                            }
                        }
                    }

                    // Live items move to the next URL variant, and the key change rebuilds the
                    // player. Other items, or a live item on its last variant, show the error
                    // text. Example with 3 variants failing at index 2: nextAttempt is 3, which is
                    // not below 3, so the message is shown.
                    override fun onPlayerError(error: PlaybackException) {
                        val nextAttempt = streamAttemptIndex + 1
                        if (item.type == ContentType.LIVE && nextAttempt < streamVariants.size) {
                            playbackError = null
                            streamAttemptIndex = nextAttempt
                        } else {
                            playbackError = streamErrorMessage(error)
                        }
                    }
                })
                // prepare runs before the pending seek and before playWhenReady, so a rebuild
                // caused by a subtitle change resumes where the viewer was. Zeroing the pending
                // value keeps later rebuilds, such as live retries, from jumping back to it.
                prepare()
                if (pendingSubtitleSeekMs > 0L) {
                    seekTo(pendingSubtitleSeekMs)
                    pendingSubtitleSeekMs = 0L
                }
                playWhenReady = true
            }
        }
    }

    // Keyed on player, so the loop is cancelled and started again with each rebuilt player.
    // bufferingStartedAt is local, so stall timing starts over for every new player.
    LaunchedEffect(player) {
        var bufferingStartedAt = 0L
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            // An unknown duration (TIME_UNSET or not positive) is stored as 0, which the rest of
            // the screen treats as "no duration".
            durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
            // Live stall watchdog. The first buffering tick records a start time, and once
            // buffering has lasted more than 8 s the next variant is tried. After the last
            // variant, a reconnect notice is shown and the token rebuilds the same URL. Because
            // the loop ticks every 500 ms, a stall is acted on between roughly 8.0 and 8.5 s after
            // it began.
            if (item?.type == ContentType.LIVE) {
                if (player.playbackState == Player.STATE_BUFFERING) {
                    if (bufferingStartedAt == 0L) bufferingStartedAt = SystemClock.elapsedRealtime()
                    if (SystemClock.elapsedRealtime() - bufferingStartedAt > 8_000L) {
                        val nextAttempt = streamAttemptIndex + 1
                        if (nextAttempt < streamVariants.size) {
                            playbackError = null
                            streamAttemptIndex = nextAttempt
                        } else {
                            playbackError = "Reconectando canal..."
                            liveRetryToken += 1
                        }
                        // Resetting the start time means a stall that continues on the new player
                        // is timed from zero again.
                        bufferingStartedAt = 0L
                    }
                } else {
                    bufferingStartedAt = 0L
                }
            }
            // The loading overlay appears in the last 5 s of an episode that has a successor.
            // Example: duration 1,800,000 and position 1,796,500 give remaining 3,500, which is
            // inside 1..5,000, so the overlay shows. A remaining value of 0 is outside the range.
            if (item?.type == ContentType.SERIES && nextEpisode != null && durationMs > 0L) {
                val remaining = durationMs - positionMs
                if (remaining in 1..5_000) loadingNextEpisode = true
            }
            // Track counts are read again on every tick because tracks are only known after the
            // player has prepared the media.
            audioTracks = trackCount(player, C.TRACK_TYPE_AUDIO)
            subtitleTracks = trackCount(player, C.TRACK_TYPE_TEXT)
            // For movies and series, the first supported audio track in group order is selected
            // once. The flag is set only when a choice existed, so the loop keeps trying until
            // audio tracks show up.
            if (!preferredTracksApplied && (item?.type == ContentType.MOVIE || item?.type == ContentType.SERIES)) {
                player.trackChoices(C.TRACK_TYPE_AUDIO, false)
                    .firstOrNull()
                    ?.let {
                        selectTrack(player, C.TRACK_TYPE_AUDIO, it)
                        selectedAudioIndex = it.index.coerceAtLeast(0)
                        preferredTracksApplied = true
                    }
            }
            // The resume check runs on the first tick for movies and series. The stored position
            // is applied only when it is at least 60 s, and the flag is set either way, so the
            // check happens once per item and is not repeated after a subtitle rebuild.
            if (!initialResumeApplied && (item?.type == ContentType.MOVIE || item?.type == ContentType.SERIES)) {
                val watchedPosition = MovieUserData.watchedPosition(context, item)
                if (watchedPosition >= 60_000L) {
                    player.seekTo(watchedPosition)
                }
                initialResumeApplied = true
            }
            // Progress is saved on every tick, about twice a second. Series episodes with a known
            // parent use the series-aware save, and everything else uses the plain one.
            if (item?.type == ContentType.MOVIE || item?.type == ContentType.SERIES) {
                if (seriesParent != null && item.type == ContentType.SERIES) {
                    MovieUserData.saveSeriesProgress(context, seriesParent, item, positionMs, durationMs)
                } else {
                    MovieUserData.saveProgress(context, item, positionMs, durationMs)
                }
            }
            // The 500 ms tick sets the granularity of the time display, the stall detection and
            // the progress saves.
            delay(500)
        }
    }

    // Each play or pause transition brings the controls back. The auto-hide effect then hides them
    // again 3 s later if playback is running.
    LaunchedEffect(playing) {
        controlsVisible = true
    }

    // The root box is focused once so D-pad keys reach its preview handler. runCatching absorbs
    // the exception requestFocus throws when the requester is not attached yet.
    LaunchedEffect(Unit) {
        runCatching { playerRootFocusRequester.requestFocus() }
    }

    // Any change to these keys, including a pulse bump, cancels a pending delay and starts a new
    // one. The controls hide only while playing with no error. Example: presses at t=0 and t=2 s
    // make the controls hide at t=5 s.
    LaunchedEffect(controlsVisible, controlsPulse, playing, playbackError) {
        if (controlsVisible && playing && playbackError == null) {
            delay(3_000)
            controlsVisible = false
        }
    }

    // Auto-advance happens once playback has ended and a next episode exists. The guard flag stops
    // a restart of this effect with the same values from calling onNextEpisode twice.
    LaunchedEffect(playbackEnded, nextEpisode?.url, item?.url) {
        if (playbackEnded && nextEpisode != null && !autoPlayTriggered) {
            autoPlayTriggered = true
            onNextEpisode(nextEpisode)
        }
    }

    // Releases each player when a key change replaces it or when the screen leaves composition.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    // Live channels exit on the first back press. For other items, a back press while playing only
    // pauses and shows the controls, and a second press while paused exits.
    BackHandler {
        when {
            item?.type == ContentType.LIVE -> onBack()
            player.isPlaying -> {
                player.pause()
                controlsVisible = true
            }
            else -> onBack()
        }
    }

    // The root box is made focusable and holds the root requester so it can receive keys. Its
    // preview handler wakes the controls for D-pad and enter keys but returns false, so the
    // focused child still gets the same press.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(playerRootFocusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key.isPlayerWakeKey()) {
                    showControls()
                    false
                } else {
                    false
                }
            }
            .background(Color.Black)
    ) {
        // The factory runs once per view, and update runs on recomposition, swapping in the
        // current player and resize mode after every rebuild or aspect change. useController is
        // false because the Compose overlay replaces the built-in controls.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    useController = false
                    resizeMode = aspectMode
                    // Subtitles are drawn as white text on a translucent dark background with a
                    // dark outline edge, and no typeface is given.
                    subtitleView?.setStyle(
                        CaptionStyleCompat(
                            android.graphics.Color.WHITE,
                            android.graphics.Color.argb(150, 6, 12, 24),
                            android.graphics.Color.TRANSPARENT,
                            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                            android.graphics.Color.rgb(6, 12, 24),
                            null
                        )
                    )
                    // Caption text size is 6.8% of the view's height, and the bottom padding is
                    // 12% of that height.
                    subtitleView?.setFractionalTextSize(0.068f)
                    subtitleView?.setBottomPaddingFraction(0.12f)
                    // keepScreenOn keeps the display awake for as long as this view is shown.
                    keepScreenOn = true
                    setOnClickListener { showControls() }
                    // Touch clicks and key presses on the video view also wake the controls. The
                    // listener returns false so the key is not consumed.
                    setOnKeyListener { _, keyCode, event ->
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            showControls()
                        }
                        false
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.player = player
                view.resizeMode = aspectMode
                applyAspectToPlayer(player, aspectMode)
            }
        )

        // The overlay stays visible while an error is set, even after auto-hide turns
        // controlsVisible off. Track choices are rebuilt on each recomposition, and the subtitle
        // list includes the "off" entry.
        if (controlsVisible || playbackError != null) {
            val isLive = item?.type == ContentType.LIVE
            val audioChoices = player.trackChoices(C.TRACK_TYPE_AUDIO, false)
            val subtitleChoices = player.trackChoices(C.TRACK_TYPE_TEXT, true)
            PlayerOverlay(
                item?.name ?: "Nenhum conte\u00fado selecionado",
                isLive,
                playbackError,
                playing,
                positionMs,
                durationMs,
                aspectLabel(aspectMode),
                audioLabel(audioTracks, selectedAudioIndex),
                subtitleLabel(subtitleTracks, selectedSubtitleIndex),
                audioTracks > 1,
                subtitleTracks > 0,
                audioChoices,
                subtitleChoices,
                audioMenuOpen,
                subtitleMenuOpen,
                nextEpisode,
                subtitleStatus,
                !externalSubtitleUrl.isNullOrBlank(),
                centerPlayFocusRequester,
                timelineFocusRequester,
                audioButtonFocusRequester,
                { showControls() },
                onBack,
                {
                    // Toggles on the player's current state rather than the polled flag, so a
                    // press right after a change still flips the real state.
                    if (player.isPlaying) player.pause() else player.play()
                    showControls()
                },
                {
                    // Rewinds 10 s, clamped at 0. Example: at 6,000 ms the player goes to 0.
                    player.seekTo((player.currentPosition - 10_000).coerceAtLeast(0L))
                    showControls()
                },
                {
                    // Skips ahead 10 s, clamped to the duration when it is known. Example: at
                    // 95,000 of 100,000 ms the player goes to 100,000. When the duration is
                    // unknown, the cap is Long.MAX_VALUE.
                    val max = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: Long.MAX_VALUE
                    player.seekTo((player.currentPosition + 10_000).coerceAtMost(max))
                    showControls()
                },
                { ratio ->
                    if (durationMs > 0L) {
                        // Turns a 0..1 ratio into a position. Example: 0.25 × 3,600,000 gives
                        // 900,000 ms. The call is ignored while the duration is unknown.
                        player.seekTo((durationMs * ratio).toLong().coerceIn(0L, durationMs))
                        showControls()
                    }
                },
                { aspectMode = nextAspect(aspectMode) },
                {
                    // The audio menu opens only with more than one audio track, which matches the
                    // audioEnabled flag passed above.
                    if (audioTracks > 1) {
                        audioMenuOpen = true
                        showControls()
                    }
                },
                {
                    // With text tracks present, the subtitle menu opens. Otherwise a notice
                    // explains why there is nothing to pick, and live items get a different notice
                    // from movies and series.
                    if (subtitleTracks > 0) {
                        subtitleMenuOpen = true
                    } else {
                        subtitleStatus = if (item?.type == ContentType.LIVE) {
                            "Legendas externas ficam dispon\u00edveis para filmes e s\u00e9ries."
                        } else {
                            "Nenhuma legenda encontrada neste conte\u00fado. Use Buscar legenda."
                        }
                    }
                    showControls()
                },
                { audioMenuOpen = false },
                { subtitleMenuOpen = false },
                { choice ->
                    selectedAudioIndex = choice.index.coerceAtLeast(0)
                    selectTrack(player, C.TRACK_TYPE_AUDIO, choice)
                    audioMenuOpen = false
                    showControls()
                },
                { choice ->
                    selectedSubtitleIndex = choice.index
                    selectTrack(player, C.TRACK_TYPE_TEXT, choice)
                    subtitleMenuOpen = false
                    showControls()
                },
                {
                    val currentItem = item
                    if (currentItem != null && currentItem.type != ContentType.LIVE) {
                        // While a search is running, another press only shows the searching notice
                        // and starts no second search.
                        if (searchingSubtitles) {
                            subtitleStatus = "Buscando legenda..."
                        } else {
                            searchingSubtitles = true
                            // Captures the current position so the rebuild caused by the new
                            // subtitle URL can seek back to it.
                            pendingSubtitleSeekMs = player.currentPosition.coerceAtLeast(0L)
                            val hasOptions = subtitleResults.isNotEmpty()
                            subtitleStatus = if (hasOptions) "Trocando legenda..." else "Buscando legenda em portugu\u00eas..."
                            // A fresh search with no cached options drops the current external
                            // subtitle URL. A press with cached options keeps it until the next
                            // one is ready.
                            if (!hasOptions) {
                                externalSubtitleUrl = null
                            }
                            // The subtitle label reads "off" until the viewer picks a track again.
                            selectedSubtitleIndex = -1
                            showControls()
                            scope.launch {
                                try {
                                    // The first press searches, and later presses reuse the cached
                                    // results. The search and download run off the main thread.
                                    val outcome = withContext(Dispatchers.IO) { loadSubtitleOption(currentItem, seriesParent?.name, subtitleResults, subtitleResultIndex) }
                                    // This assignment also runs on failure, where the outcome
                                    // carries an empty list. That empties the cache, so the next
                                    // press runs a fresh search instead of cycling.
                                    subtitleResults = outcome.options
                                    if (outcome.url == null) {
                                        // With no subtitle the player is not rebuilt, so the
                                        // captured seek is discarded and the error is shown.
                                        pendingSubtitleSeekMs = 0L
                                        subtitleStatus = outcome.error
                                    } else {
                                        // Each press moves on to the next search result.
                                        // The index wraps, so with 3 results successive presses
                                        // pick 0, 1, 2, 0.
                                        subtitleResultIndex = outcome.index
                                        externalSubtitleUrl = outcome.url
                                        subtitleStatus = null
                                    }
                                } finally {
                                    // The finally block clears the searching flag even when the IO
                                    // work throws or the coroutine is cancelled, so later presses
                                    // are not blocked.
                                    searchingSubtitles = false
                                    showControls()
                                }
                            }
                        }
                    } else {
                        // Live items never search. They only get the notice that external
                        // subtitles are for movies and series.
                        subtitleStatus = "Legendas externas ficam dispon\u00edveis para filmes e s\u00e9ries."
                    }
                    showControls()
                },
                { nextEpisode?.let { onNextEpisode(it) } }
            )
        }

        // The loading overlay is drawn last, so it covers both the video and the controls.
        if (loadingNextEpisode && nextEpisode != null && item?.type == ContentType.SERIES) {
            NextEpisodeLoadingOverlay(nextEpisode)
        }
    }
}

// Read and write accessors for the player's state holders, and the helper that shows the controls.

private fun playbackError(delegate: MutableState<String?>): String? = delegate.value

internal fun setPlaybackError(delegate: MutableState<String?>, value: String?) { delegate.value = value }

internal fun isPlaying(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setIsPlaying(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun controlsVisible(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun setControlsVisible(delegate: MutableState<Boolean>, value: Boolean) { delegate.value = value }

private fun controlsPulse(delegate: MutableState<Int>): Int = delegate.value

private fun setControlsPulse(delegate: MutableState<Int>, value: Int) { delegate.value = value }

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
    // Does the same job as the local showControls in PlayerScreen, but through explicit state
    // holders: it sets visible, then writes the pulse read plus one.
    setControlsVisible(controlsVisibleDelegate, true)
    setControlsPulse(controlsPulseDelegate, controlsPulse(controlsPulseDelegate) + 1)
}

// Full-screen overlay that covers the player while the next episode loads.
@Composable
private fun NextEpisodeLoadingOverlay(nextEpisode: PlaylistItem) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xDD000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(34.dp))
                .background(AppPanel)
                .border(2.dp, AppPurpleBorder, RoundedCornerShape(34.dp))
                .padding(horizontal = 64.dp, vertical = 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The fixed heading is shown above the name of the episode being loaded.
            Text(
                text = "Carregando próximo episódio...",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black
            )
            // Long episode names are cut to two lines with an ellipsis.
            Text(
                text = nextEpisode.name,
                color = Color(0xFFFFD54A),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Lays out the title, the playback controls, the seek bar, the track pickers and the
// notices over the video.
@Composable
private fun PlayerOverlay(
    title: String,
    isLive: Boolean,
    playbackError: String?,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    aspectLabel: String,
    audioLabel: String,
    subtitleLabel: String,
    audioEnabled: Boolean,
    subtitleEnabled: Boolean,
    audioChoices: List<TrackChoice>,
    subtitleChoices: List<TrackChoice>,
    audioMenuOpen: Boolean,
    subtitleMenuOpen: Boolean,
    nextEpisode: PlaylistItem?,
    subtitleNotice: String?,
    hasExternalSubtitle: Boolean,
    centerPlayFocusRequester: FocusRequester,
    progressFocusRequester: FocusRequester,
    audioFocusRequester: FocusRequester,
    onInteraction: () -> Unit,
    onBack: () -> Unit,
    onTogglePlay: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onSeek: (Float) -> Unit,
    onAspect: () -> Unit,
    onAudio: () -> Unit,
    onSubtitle: () -> Unit,
    onDismissAudioMenu: () -> Unit,
    onDismissSubtitleMenu: () -> Unit,
    onSelectAudio: (TrackChoice) -> Unit,
    onSelectSubtitle: (TrackChoice) -> Unit,
    onFindSubtitle: () -> Unit,
    onNextEpisode: () -> Unit
) {
    // Runs each time the overlay enters composition, so every reappearance of the controls puts
    // focus on the center play button. For live items that button is not composed, and runCatching
    // absorbs the exception from the unattached requester.
    LaunchedEffect(Unit) {
        runCatching { centerPlayFocusRequester.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                // Any key-down counts as interaction and restarts the auto-hide timer. The handler
                // returns false so the focused control still acts on the key.
                if (it.type == KeyEventType.KeyDown) {
                    onInteraction()
                }
                false
            }
            .background(
                Brush.verticalGradient(
                    0f to Color(0xCC000000),
                    0.42f to Color(0x22000000),
                    1f to Color(0xE6000000)
                )
            )
            .padding(32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Button(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart),
            colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White),
            shape = RoundedCornerShape(22.dp)
        ) {
            Text("Voltar")
        }

        // Rewind, play/pause and forward are only shown for non-live items.
        if (!isLive) {
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CenterPlayerButton("◀◀", onRewind)
                // Only the middle button takes the center requester, and D-pad down from it goes
                // to the seek bar.
                CenterPlayerButton(if (isPlaying) "Ⅱ" else "▶", onTogglePlay, focusRequester = centerPlayFocusRequester, downFocusRequester = progressFocusRequester)
                CenterPlayerButton("▶▶", onForward)
            }
        }

        // With selectedIndex -1 no row matches, so only the focused row is highlighted in either
        // dialog.
        if (audioMenuOpen) {
            TrackPickerDialog(
                title = "Selecionar áudio",
                choices = audioChoices,
                selectedIndex = -1,
                onDismiss = onDismissAudioMenu,
                onSelect = onSelectAudio
            )
        }

        if (subtitleMenuOpen) {
            TrackPickerDialog(
                title = "Selecionar legenda",
                choices = subtitleChoices,
                selectedIndex = -1,
                onDismiss = onDismissSubtitleMenu,
                onSelect = onSelectSubtitle
            )
        }

        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only one notice is shown at a time: the playback error wins over the subtitle
            // notice, which wins over the paused label.
            if (playbackError != null) {
                Text(playbackError, color = Color(0xFFFFB4AB), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            } else if (subtitleNotice != null) {
                Text(subtitleNotice, color = Color(0xFFFFD54A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            } else if (!isPlaying) {
                Text("Pausado", color = Color(0xFFB8DFFF), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            if (!isLive) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(formatTime(position), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Converts a millisecond step into the ratio that onSeek expects. Example:
                    // position 60,000, duration 600,000 and step +120,000 give 180,000, which is
                    // ratio 0.3. A step of −120,000 at 30,000 clamps to 0. Nothing happens while
                    // the duration is unknown.
                    val onSeekOffset = remember(duration, position, onSeek) {
                        { offsetMs: Long ->
                            if (duration > 0L) {
                                val nextPosition = (position + offsetMs).coerceIn(0L, duration)
                                onSeek(nextPosition.toFloat() / duration)
                            }
                            Unit
                        }
                    }
                    SeekBar(
                        position,
                        duration,
                        progressFocusRequester,
                        centerPlayFocusRequester,
                        audioFocusRequester,
                        onSeek,
                        onSeekOffset,
                        Modifier.weight(1f)
                    )
                    // The end time shows dashes until a duration is known.
                    Text(if (duration > 0L) formatTime(duration) else "--:--", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (nextEpisode != null) {
                        PlayerButton("Pular episódio", onNextEpisode, upFocusRequester = progressFocusRequester)
                    } else {
                        // The 1 dp spacer keeps the SpaceBetween layout pushing the button group
                        // to the right edge when there is no next episode.
                        Spacer(Modifier.width(1.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each bottom button routes D-pad up to the seek bar. The audio button
                        // holds the requester that the seek bar's down link targets.
                        PlayerButton(audioLabel, onAudio, enabled = audioEnabled, focusRequester = audioFocusRequester, upFocusRequester = progressFocusRequester)
                        PlayerButton(subtitleLabel, onSubtitle, enabled = subtitleEnabled, upFocusRequester = progressFocusRequester)
                        if (!isLive) {
                            // The label switches to "change" once an external subtitle is
                            // attached, because later presses cycle through cached results.
                            PlayerButton(if (hasExternalSubtitle) "Trocar legenda" else "Buscar legenda", onFindSubtitle, upFocusRequester = progressFocusRequester)
                        }
                        PlayerButton(aspectLabel, onAspect, upFocusRequester = progressFocusRequester)
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // For live items the bottom row holds only the aspect button. It takes the
                    // audio requester, and its up link points at the center requester.
                    PlayerButton(aspectLabel, onAspect, focusRequester = audioFocusRequester, upFocusRequester = centerPlayFocusRequester)
                }
            }
        }
    }
}

// Focusable seek slider: left/right keys step by two minutes, up/down move focus to the
// neighbouring requesters.
@Composable
private fun SeekBar(
    position: Long,
    duration: Long,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onSeek: (Float) -> Unit,
    onStep: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Progress is clamped to 0..1 and is 0 while the duration is unknown. Example: 450,000 of
    // 1,800,000 gives 0.25.
    val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    var focused by remember { mutableStateOf(false) }
    val colors = SliderDefaults.colors(
        thumbColor = Color(0xFFE11D48),
        activeTrackColor = Color(0xFFFF202A),
        inactiveTrackColor = Color(0xFFFFD54A),
        disabledThumbColor = Color(0x88E11D48),
        disabledActiveTrackColor = Color(0x99FF202A),
        disabledInactiveTrackColor = Color(0x66FFD54A)
    )
    // Drags and touches on the slider pass their 0..1 value straight to onSeek.
    Slider(
        value = progress,
        onValueChange = onSeek,
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties {
                up = upFocusRequester
                down = downFocusRequester
            }
            .height(48.dp)
            .clip(RoundedCornerShape(99.dp))
            .then(if (focused) Modifier.border(4.dp, Color.White, RoundedCornerShape(99.dp)) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        Key.DirectionUp -> {
                            runCatching { upFocusRequester.requestFocus() }
                            true
                        }
                        Key.DirectionDown -> {
                            runCatching { downFocusRequester.requestFocus() }
                            true
                        }
                        Key.DirectionLeft -> {
                            onStep(-120_000L)
                            true
                        }
                        Key.DirectionRight -> {
                            onStep(120_000L)
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            },
        enabled = duration > 0,
        colors = colors
    )
}

/**
 * Large transport button with an optional focus requester and an optional down link. It gets a
 * darker background and a purple border while focused.
 */
@Composable
private fun CenterPlayerButton(
    label: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null
) {
    var isFocused by remember { mutableStateOf(false) }
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .focusProperties {
                // The down link is set only when a requester is given, and the default focus
                // search is left in place otherwise.
                downFocusRequester?.let { down = it }
            }
            .width(92.dp)
            .height(76.dp)
            .background(
                if (isFocused) Color(0xDD050A12) else Color(0x99050A12),
                RoundedCornerShape(18.dp)
            )
            .then(if (isFocused) Modifier.border(4.dp, AppPurpleBorder, RoundedCornerShape(18.dp)) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
    ) {
        Text(text = label, color = Color(0xFFFFD54A), fontSize = 44.sp, fontWeight = FontWeight.Black)
    }
}

// A focusable button that shows a purple border when focused and runs
// its click action only while enabled.
@Composable
private fun PlayerButton(
    label: String,
    onClick: () -> Unit,
    highlight: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null
) {
    var hasFocus by remember { mutableStateOf(false) }

    Button(
        onClick = {
            if (enabled) onClick()
        },
        modifier =
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties {
                // Up is overridden only when a requester is supplied.
                if (upFocusRequester != null) up = upFocusRequester
            }
            .height(54.dp)
            .alpha(if (enabled) 1f else 0.48f)
            .then(
                if (hasFocus) {
                    Modifier.border(5.dp, AppPurpleBorder, RoundedCornerShape(20.dp))
                } else {
                    Modifier
                }
            )
            .onFocusChanged { hasFocus = it.isFocused },
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppGraphite,
            contentColor = Color.White,
            disabledContainerColor = Color(0x661A1D24),
            disabledContentColor = Color(0x99FFFFFF)
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Lists the choices as full-width buttons. Picking one calls onSelect, which in PlayerScreen also
 * closes the menu, and both the Close button and dismissing the dialog call onDismiss. A row is
 * filled with the accent color when its index equals selectedIndex or when it has focus.
 */
@Composable
private fun TrackPickerDialog(
    title: String,
    choices: List<TrackChoice>,
    selectedIndex: Int,
    onDismiss: () -> Unit,
    onSelect: (TrackChoice) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xF2020204),
        title = { Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                choices.forEachIndexed { index, choice ->
                    // Tracks focus so the focused row is highlighted with a border.
                    val focused = remember(choice.label) { mutableStateOf(false) }
                    Button(
                        onClick = { onSelect(choice) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .then(
                                if (focused.value) Modifier.border(
                                    width = 4.dp,
                                    color = AppPurpleBorder,
                                    shape = RoundedCornerShape(18.dp),
                                ) else Modifier
                            )
                            .onFocusChanged { focusState ->
                                focused.value = focusState.isFocused
                            },
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (index == selectedIndex || focused.value) AppPurple else AppGraphite,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(choice.label)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.height(44.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White),
            ) { Text("Close") }
        },
        modifier = Modifier.width(430.dp),
    )
}

// Helper functions of the player screen: subtitle loading and naming, time
// formatting, track listing and selection, aspect handling, and the check
// for keys that wake the player.

private fun formatTime(ms: Long): String {
    // Negative input clamps to 0. Example: 3,725,000 ms is 3,725 s, which is 1 h, 2 min and 5 s,
    // shown as "1:02:05". 95,000 ms has no hours and is shown as "01:35".
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Runs on the IO dispatcher. Cached options are reused when present, and otherwise a Portuguese
 * search runs and its first five results are kept. Each call downloads the chosen option again,
 * and any failure returns an outcome with only an error, so options is empty and url is null.
 */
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
                // A failed search returns straight from the function with the exception message,
                // or a fixed message when there is none.
                return SubtitleLoadOutcome(
                    error = it.message ?: "Não foi possível buscar legenda."
                )
            }
            .take(5)
    }

    // An empty result list becomes a "not found" error, so options[nextIndex] below is never read
    // from an empty list.
    if (options.isEmpty()) {
        return SubtitleLoadOutcome(
            error = "Nenhuma legenda em português foi encontrada."
        )
    }

    // Reusing the cached options cycles to the next one; a fresh search starts at the first.
    val nextIndex = if (currentOptions.isNotEmpty()) (currentIndex + 1) % options.size else 0
    val selected = options[nextIndex]
    // Download happens even for a cached option, because the outcome only keeps the URL of the
    // last one downloaded.
    val downloaded = OpenSubtitlesClient.downloadSubtitle(selected)
    // A successful download returns the URL, a display name, the option list to cache and the
    // index used. The caller stores that index and passes it back on the next press.
    return downloaded.fold(
        onSuccess = {
            SubtitleLoadOutcome(
                url = it,
                name = selected.displayName(),
                options = options,
                index = nextIndex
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
    // Falls back from release name to file name to feature title, and then to a fixed label when
    // all three are blank.
    val base = releaseName.ifBlank { fileName }.ifBlank { featureTitle }
    return base.ifBlank { "Legenda em português" }
}

// Cycles fit -> fill -> zoom -> fit.
private fun nextAspect(current: Int): Int = when (current) {
    // Any value other than fit or fill, including zoom or an unknown mode, goes back to fit.
    AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
}

/**
 * Fit and any unknown mode are labelled as the original size.
 */
private fun aspectLabel(mode: Int): String = when (mode) {
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Tamanho: Cheio"
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Tamanho: Zoom"
    else -> "Tamanho: Original"
}

/**
 * selected is the zero-based running index, so it is shown plus one. Example: count 3 and selected
 * 1 give "Áudio 2/3". With one track or none, the label carries no numbers.
 */
private fun audioLabel(count: Int, selected: Int): String = when {
    count > 1 -> "Áudio ${selected + 1}/$count"
    else -> "Áudio"
}

/**
 * Example: with 2 text tracks, selected −1 reads "off" and selected 0 reads "Legenda 1/2".
 */
private fun subtitleLabel(count: Int, selected: Int): String = when {
    count <= 0 -> "Legenda"
    selected < 0 -> "Legenda off"
    else -> "Legenda ${selected + 1}/$count"
}

/**
 * Sums the sizes of the supported groups of the given type. It counts every track in those groups,
 * including the tracks that trackChoices skips as unsupported.
 */
private fun trackCount(player: Player, type: Int): Int {
    return player.currentTracks.groups
        .filter { it.type == type && it.isSupported }
        .sumOf { it.length }
}

/**
 * index runs across all matching groups, while groupIndex and trackIndex locate the track for an
 * override. Example: two audio tracks in group 0 and one in group 2 get indices 0, 1 and 2. The
 * optional "off" entry uses −1 for all three numbers.
 */
private fun Player.trackChoices(type: Int, includeOff: Boolean): List<TrackChoice> {
    return buildList {
        if (includeOff) add(TrackChoice("Legenda desligada", -1, -1, -1))
        var index = 0
        currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == type && group.isSupported) {
                for (trackIndex in 0 until group.length) {
                    if (!group.isTrackSupported(trackIndex)) continue
                    val format = group.getTrackFormat(trackIndex)
                    // Blank or "und" language codes are dropped and the rest are uppercased.
                    // Example: "en" with label "Stereo" gives "Áudio - 1 - EN - Stereo".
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
        // The "off" choice always disables the text type, whatever type was passed in.
        params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
    } else {
        // When the stored group index no longer exists, the parameters are written back unchanged.
        // Otherwise the type is re-enabled and the override selects that single track, replacing
        // any earlier override for that type.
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
    // D-pad directions, center, enter and numpad enter wake the controls, and all other keys are
    // ignored by the root handler.
    return this == Key.DirectionUp ||
        this == Key.DirectionDown ||
        this == Key.DirectionLeft ||
        this == Key.DirectionRight ||
        this == Key.DirectionCenter ||
        this == Key.Enter ||
        this == Key.NumPadEnter
}

/**
 * index is the running position shown in labels, with −1 for the "off" entry. groupIndex points
 * into currentTracks.groups, and trackIndex is the track within that group.
 */
private data class TrackChoice(
    val label: String,
    val index: Int,
    val groupIndex: Int,
    val trackIndex: Int,
)

/**
 * A null url means failure, and error then holds the message. On success, options and index are
 * what the caller caches for the next press.
 */
private data class SubtitleLoadOutcome(
    val url: String? = null,
    val name: String = "",
    val options: List<SubtitleSearchResult> = emptyList(),
    val index: Int = 0,
    val error: String? = null,
)
