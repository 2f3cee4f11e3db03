package com.zenvivex.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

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
    // Fraction of the duration, clamped to 0..1. For example, 30_000 of 120_000 gives 0.25, and a
    // position past the end gives 1. A zero duration gives 0 instead of dividing by zero.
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
    // onSeek receives the 0..1 fraction, not a position. The slider is disabled while duration is
    // not positive.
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
                    // Runs before the Slider's own key handling, so left/right seek by the fixed
                    // step instead of the Slider's arrow-key change. Returning true consumes the
                    // key.
                    when (event.key) {
                        Key.DirectionUp -> {
                            // requestFocus throws if the requester is not attached to a node. The
                            // key is still consumed, so focus stays here.
                            runCatching { upFocusRequester.requestFocus() }
                            true
                        }
                        Key.DirectionDown -> {
                            runCatching { downFocusRequester.requestFocus() }
                            true
                        }
                        Key.DirectionLeft -> {
                            // Signed delta passed to onStep. 120_000 ms is the two-minute step.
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
                    // Key-up events and other keys pass through unconsumed.
                    false
                }
            },
        enabled = duration > 0,
        colors = colors
    )
}
