package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row of play, season, continue and favorite controls; each one tracks its own
// focus state to highlight its background and border.
@Composable
private fun ActionRow(
    favorite: Boolean,
    hasProgress: Boolean,
    showSeasonButton: Boolean,
    onFavorite: () -> Unit,
    onPlay: () -> Unit,
    onContinue: () -> Unit,
    onSeasonPicker: () -> Unit,
    playFocusRequester: FocusRequester,
    continueFocusRequester: FocusRequester
) {
    // Each flag is written only by its control's onFocusChanged and only changes that control's
    // colors and border width, not behavior.
    var playFocused by remember { mutableStateOf(false) }
    var continueFocused by remember { mutableStateOf(false) }
    var seasonFocused by remember { mutableStateOf(false) }
    var favoriteFocused by remember { mutableStateOf(false) }
    // Controls sit left to right in a fixed order (play, season, continue, favorite). Season and
    // continue drop out when their flags are false, so neighbours shift.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Play is always present, so playFocusRequester is always attached and can be the default
        // focus target.
        Button(
            onClick = onPlay,
            modifier = Modifier
                .width(230.dp)
                .height(72.dp)
                .background(
                    color = if (playFocused) appPurple else appGraphite,
                    shape = RoundedCornerShape(24.dp)
                )
                .border(
                    width = if (playFocused) 6.dp else 1.dp,
                    color = if (playFocused) appPurpleBorder else appBorder,
                    shape = RoundedCornerShape(24.dp)
                )
                .focusRequester(playFocusRequester)
                .onFocusChanged { playFocused = it.isFocused },
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = appGraphite,
                contentColor = Color.White
            )
        ) { Text("▶  Assistir", fontWeight = FontWeight.Black, fontSize = 18.sp) }
        // The season button has no FocusRequester, so it can only be reached by moving focus,
        // never requested directly.
        if (showSeasonButton) {
            Button(
                onClick = onSeasonPicker,
                modifier = Modifier
                    .width(250.dp)
                    .height(68.dp)
                    .background(
                        color = if (seasonFocused) appPurple else appGraphite,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .border(
                        width = if (seasonFocused) 6.dp else 1.dp,
                        color = if (seasonFocused) appPurpleBorder else appBorder,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .onFocusChanged { seasonFocused = it.isFocused },
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appGraphite,
                    contentColor = Color.White
                )
            ) { Text("▣  Temporada", fontWeight = FontWeight.Black, fontSize = 16.sp) }
        }
        // continueFocusRequester is attached only inside this branch. When hasProgress is false,
        // requesting focus on it throws because no node is bound.
        if (hasProgress) {
            // The fill stays yellow whether focused or not. Focus shows only as a 7dp white border
            // replacing the 1dp dark-yellow one.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .width(260.dp)
                    .height(68.dp)
                    .background(Color(0xFFFFD54A), RoundedCornerShape(24.dp))
                    .border(
                        width = if (continueFocused) 7.dp else 1.dp,
                        color = if (continueFocused) Color.White else Color(0xFFD6A900),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .focusRequester(continueFocusRequester)
                    .onFocusChanged { continueFocused = it.isFocused },
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFD54A),
                    contentColor = Color.Black
                )
            ) { Text("↻  Continuar", fontWeight = FontWeight.Black, fontSize = 16.sp) }
        }
        // A Box is not focusable by itself. onFocusChanged sits before focusable() so it observes
        // that focus target, and clip comes before background so the fill gets rounded corners.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (favoriteFocused) appGraphiteLight else appGraphite)
                .border(
                    width = if (favoriteFocused) 6.dp else 1.dp,
                    color = if (favoriteFocused) appPurpleBorder else appBorder,
                    shape = RoundedCornerShape(24.dp)
                )
                .onFocusChanged { favoriteFocused = it.isFocused }
                .focusable()
                .clickable(onClick = onFavorite),
            contentAlignment = Alignment.Center
        ) {
            // Filled versus outline heart reflects favorite. lineHeight equals fontSize so no
            // extra leading pushes the glyph off center.
            Text(
                text = if (favorite) "♥" else "♡",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 34.sp
            )
        }
    }
}
