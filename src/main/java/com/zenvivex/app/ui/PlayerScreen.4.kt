package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvivex.app.data.PlaylistItem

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
    // requestFocus throws when the requester is not attached to any node. In live mode no center
    // button is composed, so centerPlayFocusRequester has no node and runCatching drops that
    // failure.
    LaunchedEffect(Unit) {
        runCatching { centerPlayFocusRequester.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                // Only KeyDown counts, so one press reports a single interaction instead of one
                // for down and one for up.
                if (it.type == KeyEventType.KeyDown) {
                    onInteraction()
                }
                // Returning false leaves the event unconsumed, so D-pad navigation and button
                // clicks still reach the children. Returning true would block all key input.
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
            colors = ButtonDefaults.buttonColors(containerColor = appGraphite, contentColor = Color.White),
            shape = RoundedCornerShape(22.dp)
        ) {
            Text("Voltar")
        }

        // Live streams get no rewind, play/pause or forward buttons and no seek bar.
        if (!isLive) {
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CenterPlayerButton("◀◀", onRewind)
                // Initial focus lands on this button. Pressing down moves to the seek bar.
                CenterPlayerButton(if (isPlaying) "Ⅱ" else "▶", onTogglePlay, focusRequester = centerPlayFocusRequester, downFocusRequester = progressFocusRequester)
                CenterPlayerButton("▶▶", onForward)
            }
        }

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
            // Only one notice is shown. A playback error wins over a subtitle notice, which wins
            // over the paused label.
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
                    // Keyed on position and duration so each step starts from the current
                    // position, not the one captured when the lambda was first remembered.
                    val onSeekOffset = remember(duration, position, onSeek) {
                        { offsetMs: Long ->
                            if (duration > 0L) {
                                // For example, position 50_000 with duration 100_000 and offset
                                // +10_000 gives 60_000, sent as 0.6. Steps past either end clamp
                                // to 0.0 or 1.0. With duration 0 nothing is sent, which avoids
                                // dividing by zero.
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
                    // A duration of 0 or less is treated as unknown.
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
                        // SpaceBetween would pull a lone child to the start. This spacer keeps the
                        // track buttons at the end when there is no next episode.
                        Spacer(Modifier.width(1.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // This button owns audioFocusRequester, which is also handed to SeekBar.
                        // Up returns to the seek bar.
                        PlayerButton(audioLabel, onAudio, enabled = audioEnabled, focusRequester = audioFocusRequester, upFocusRequester = progressFocusRequester)
                        PlayerButton(subtitleLabel, onSubtitle, enabled = subtitleEnabled, upFocusRequester = progressFocusRequester)
                        if (!isLive) {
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
                    // In live mode this is the only bottom control, so it carries
                    // audioFocusRequester in place of the audio button.
                    PlayerButton(aspectLabel, onAspect, focusRequester = audioFocusRequester, upFocusRequester = centerPlayFocusRequester)
                }
            }
        }
    }
}
