package com.zenvivex.app.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // Every piece of state below is keyed on item?.url, so switching to another item starts from
    // fresh defaults. Switching between stream variants of the same item keeps them.
    var playbackError by remember(item?.url) { mutableStateOf<String?>(null) }
    var playing by remember(item?.url) { mutableStateOf(false) }
    var controlsVisible by remember(item?.url) { mutableStateOf(true) }
    var controlsPulse by remember(item?.url) { mutableStateOf(0) }
    var positionMs by remember(item?.url) { mutableLongStateOf(0L) }
    var durationMs by remember(item?.url) { mutableLongStateOf(0L) }
    var audioTracks by remember(item?.url) { mutableStateOf(0) }
    var subtitleTracks by remember(item?.url) { mutableStateOf(0) }
    var subtitleStatus by remember(item?.url) { mutableStateOf<String?>(null) }
    var externalSubtitleUrl by remember(item?.url) { mutableStateOf<String?>(null) }
    var searchingSubtitles by remember(item?.url) { mutableStateOf(false) }
    var subtitleResults by remember(item?.url) { mutableStateOf<List<SubtitleSearchResult>>(emptyList()) }
    var subtitleResultIndex by remember(item?.url) { mutableStateOf(0) }
    var pendingSubtitleSeekMs by remember(item?.url) { mutableLongStateOf(0L) }
    var audioMenuOpen by remember(item?.url) { mutableStateOf(false) }
    var subtitleMenuOpen by remember(item?.url) { mutableStateOf(false) }
    var streamAttemptIndex by remember(item?.url) { mutableStateOf(0) }
    var liveRetryToken by remember(item?.url) { mutableStateOf(0) }
    var aspectMode by remember(item?.url) { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var selectedAudioIndex by remember(item?.url) { mutableStateOf(0) }
    var selectedSubtitleIndex by remember(item?.url) { mutableStateOf(-1) }
    var preferredTracksApplied by remember(item?.url) { mutableStateOf(false) }
    var initialResumeApplied by remember(item?.url) { mutableStateOf(false) }
    var loadingNextEpisode by remember(item?.url) { mutableStateOf(false) }
    var playbackEnded by remember(item?.url) { mutableStateOf(false) }
    var autoPlayTriggered by remember(item?.url) { mutableStateOf(false) }
    val centerPlayFocusRequester = remember(item?.url) { FocusRequester() }
    val timelineFocusRequester = remember(item?.url) { FocusRequester() }
    val audioButtonFocusRequester = remember(item?.url) { FocusRequester() }
    val playerRootFocusRequester = remember(item?.url) { FocusRequester() }
    val streamVariants = remember(item?.url) { item?.url?.streamUrlVariants() ?: emptyList() }
    // This falls back to item.url when there are no variants or the attempt index is past the end.
    // It is null only when there is no item.
    val activeStreamUrl = streamVariants.getOrNull(streamAttemptIndex) ?: item?.url

    // Shows the overlay and bumps the pulse so the auto-hide timer restarts.
    fun showControls() {
        controlsVisible = true
        controlsPulse += 1
    }

    // A new player is built whenever the stream variant, the external subtitle or the live retry
    // token changes. The DisposableEffect below releases the one it replaces.
    val player = remember(activeStreamUrl, externalSubtitleUrl, liveRetryToken) {
        buildIptvPlayer(
            context,
            item?.type == ContentType.LIVE,
            item?.type == ContentType.LIVE
        ).apply {
            // With no item or no URL, the player is built but never given media.
            if (item != null && activeStreamUrl != null) {
                setMediaItem(activeStreamUrl.mediaItemForStream(externalSubtitleUrl))
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        playing = isPlaying
                    }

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

                    // For live items, each error moves to the next stream variant. That changes
                    // activeStreamUrl and rebuilds the player. Once the variants run out, or for
                    // movies and series, the error is shown instead.
                    override fun onPlayerError(error: PlaybackException) {
                        val nextAttempt = streamAttemptIndex + 1
                        if (item.type == ContentType.LIVE && nextAttempt < streamVariants.size) {
                            playbackError = null
                            streamAttemptIndex = nextAttempt
                        } else {
                            playbackError = userFriendlyPlaybackError(error)
                        }
                    }
                })
                prepare()
                // A subtitle swap rebuilds the player from position 0, so the position captured
                // before the swap is restored here. It is cleared so a later rebuild, such as a
                // live retry, does not jump back to it.
                if (pendingSubtitleSeekMs > 0L) {
                    seekTo(pendingSubtitleSeekMs)
                    pendingSubtitleSeekMs = 0L
                }
                playWhenReady = true
            }
        }
    }

    LaunchedEffect(player) {
        var bufferingStartedAt = 0L
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
            if (item?.type == ContentType.LIVE) {
                if (player.playbackState == Player.STATE_BUFFERING) {
                    if (bufferingStartedAt == 0L) bufferingStartedAt = SystemClock.elapsedRealtime()
                    // A live stream that keeps buffering for more than 8 s moves to the next
                    // variant. After the last variant, it rebuilds on the same URL by bumping
                    // liveRetryToken. The timer restarts after either step.
                    if (SystemClock.elapsedRealtime() - bufferingStartedAt > 8_000L) {
                        val nextAttempt = streamAttemptIndex + 1
                        if (nextAttempt < streamVariants.size) {
                            playbackError = null
                            streamAttemptIndex = nextAttempt
                        } else {
                            playbackError = "Reconectando canal..."
                            liveRetryToken += 1
                        }
                        bufferingStartedAt = 0L
                    }
                } else {
                    bufferingStartedAt = 0L
                }
            }
            // The next-episode overlay shows only when 1 to 5000 ms remain. For example, with a
            // duration of 2_400_000 and a position of 2_396_000, 4_000 ms remain. Zero remaining
            // is excluded, so the end state takes over.
            if (item?.type == ContentType.SERIES && nextEpisode != null && durationMs > 0L) {
                val remaining = durationMs - positionMs
                if (remaining in 1..5_000) loadingNextEpisode = true
            }
            audioTracks = player.trackCount(C.TRACK_TYPE_AUDIO)
            subtitleTracks = player.trackCount(C.TRACK_TYPE_TEXT)
            // This picks the first audio choice once. Until tracks are known, firstOrNull is null
            // and the check repeats on each 500 ms tick.
            if (!preferredTracksApplied && (item?.type == ContentType.MOVIE || item?.type == ContentType.SERIES)) {
                player.trackChoices(C.TRACK_TYPE_AUDIO, false)
                    .firstOrNull()
                    ?.let {
                        player.selectTrack(C.TRACK_TYPE_AUDIO, it)
                        selectedAudioIndex = it.index.coerceAtLeast(0)
                        preferredTracksApplied = true
                    }
            }
            // Resume runs once per item, and positions under 60 s start from the beginning. The
            // flag is not keyed on the player, so a subtitle rebuild relies on
            // pendingSubtitleSeekMs instead.
            if (!initialResumeApplied && (item?.type == ContentType.MOVIE || item?.type == ContentType.SERIES)) {
                val watchedPosition = MovieUserData.watchedPosition(context, item)
                if (watchedPosition >= 60_000L) {
                    player.seekTo(watchedPosition)
                }
                initialResumeApplied = true
            }
            // Progress is saved on every tick. Series episodes with a known parent are saved under
            // the series.
            if (item?.type == ContentType.MOVIE || item?.type == ContentType.SERIES) {
                if (seriesParent != null && item.type == ContentType.SERIES) {
                    MovieUserData.saveSeriesProgress(context, seriesParent, item, positionMs, durationMs)
                } else {
                    MovieUserData.saveProgress(context, item, positionMs, durationMs)
                }
            }
            delay(500)
        }
    }

    // Any change between playing and paused brings the controls back.
    LaunchedEffect(playing) {
        controlsVisible = true
    }

    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached. That failure is ignored.
        runCatching { playerRootFocusRequester.requestFocus() }
    }

    // Any key change cancels and restarts this effect. Bumping controlsPulse therefore resets the
    // 3 s hide timer. Controls never auto-hide while paused or showing an error.
    LaunchedEffect(controlsVisible, controlsPulse, playing, playbackError) {
        if (controlsVisible && playing && playbackError == null) {
            delay(3_000)
            controlsVisible = false
        }
    }

    // autoPlayTriggered stops onNextEpisode from firing twice for the same ended item.
    LaunchedEffect(playbackEnded, nextEpisode?.url, item?.url) {
        if (playbackEnded && nextEpisode != null && !autoPlayTriggered) {
            autoPlayTriggered = true
            onNextEpisode(nextEpisode)
        }
    }

    // Releases each replaced player, as well as the last one when the screen leaves.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    // Live items leave on the first Back. Movies and series pause on the first Back and leave on
    // the next.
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
        // update reattaches the current player after each rebuild and reapplies aspectMode.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Controls are drawn by PlayerOverlay, not by PlayerView.
                    useController = false
                    resizeMode = aspectMode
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
                    subtitleView?.setFractionalTextSize(0.068f)
                    subtitleView?.setBottomPaddingFraction(0.12f)
                    keepScreenOn = true
                    setOnClickListener { showControls() }
                    // Returns false so keys are never consumed here.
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
                player.applyAspectToPlayer(aspectMode)
            }
        )

        // An error keeps the overlay visible even after the controls have hidden.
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
                    if (player.isPlaying) player.pause() else player.play()
                    showControls()
                },
                {
                    // Rewinding clamps at 0.
                    player.seekTo((player.currentPosition - 10_000).coerceAtLeast(0L))
                    showControls()
                },
                {
                    // When the duration is unknown, Long.MAX_VALUE leaves the forward seek
                    // unclamped.
                    val max = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: Long.MAX_VALUE
                    player.seekTo((player.currentPosition + 10_000).coerceAtMost(max))
                    showControls()
                },
                { ratio ->
                    if (durationMs > 0L) {
                        // For example, a ratio of 0.25 on a duration of 3_600_000 seeks to
                        // 900_000. Scrubbing does nothing while the duration is unknown.
                        player.seekTo((durationMs * ratio).toLong().coerceIn(0L, durationMs))
                        showControls()
                    }
                },
                { aspectMode = nextAspect(aspectMode) },
                {
                    // The audio menu opens only when there is more than one track to choose from.
                    if (audioTracks > 1) {
                        audioMenuOpen = true
                        showControls()
                    }
                },
                {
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
                    player.selectTrack(C.TRACK_TYPE_AUDIO, choice)
                    audioMenuOpen = false
                    showControls()
                },
                { choice ->
                    selectedSubtitleIndex = choice.index
                    player.selectTrack(C.TRACK_TYPE_TEXT, choice)
                    subtitleMenuOpen = false
                    showControls()
                },
                {
                    val currentItem = item
                    if (currentItem != null && currentItem.type != ContentType.LIVE) {
                        // Only one search runs at a time. A press during a search only updates the
                        // status.
                        if (searchingSubtitles) {
                            subtitleStatus = "Buscando legenda..."
                        } else {
                            searchingSubtitles = true
                            // The current position is captured because setting externalSubtitleUrl
                            // rebuilds the player.
                            pendingSubtitleSeekMs = player.currentPosition.coerceAtLeast(0L)
                            val hasOptions = subtitleResults.isNotEmpty()
                            subtitleStatus = if (hasOptions) "Trocando legenda..." else "Buscando legenda em portugu\u00eas..."
                            // The current external subtitle is dropped only on a fresh search, not
                            // when cycling cached results.
                            if (!hasOptions) {
                                externalSubtitleUrl = null
                            }
                            // -1 marks that no embedded subtitle track is selected.
                            selectedSubtitleIndex = -1
                            showControls()
                            scope.launch {
                                try {
                                    // The first press searches, and later presses reuse the cached
                                    // results.
                                    val results = subtitleResults.ifEmpty { searchSubtitles(currentItem, seriesParent) }
                                    subtitleResults = results
                                    if (results.isEmpty()) {
                                        // With no results the player is not rebuilt, so the
                                        // captured seek is discarded.
                                        pendingSubtitleSeekMs = 0L
                                    } else {
                                        // Each press moves on to the next search result.
                                        val index = subtitleResultIndex % results.size
                                        // The index wraps, so with 3 results successive presses
                                        // pick 0, 1, 2, 0.
                                        subtitleResultIndex = index + 1
                                        externalSubtitleUrl = results[index].url
                                        subtitleStatus = null
                                    }
                                } finally {
                                    // This runs even if the search throws, so the search flag is
                                    // always cleared.
                                    searchingSubtitles = false
                                    showControls()
                                }
                            }
                        }
                    } else {
                        subtitleStatus = "Legendas externas ficam dispon\u00edveis para filmes e s\u00e9ries."
                    }
                    showControls()
                },
                { nextEpisode?.let { onNextEpisode(it) } }
            )
        }

        // Shown once the playback loop flags the last 5 s of a series episode that has a
        // successor.
        if (loadingNextEpisode && nextEpisode != null && item?.type == ContentType.SERIES) {
            NextEpisodeLoadingOverlay(nextEpisode)
        }
    }
}
