package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows a loading spinner and an error banner for the portal state.
@Composable
private fun LoginStatus(state: PortalState, scale: Float = 1f) {
    // This gap is emitted on every call, even when neither the spinner nor the banner shows.
    Spacer(Modifier.height(tv(16.dp, scale)))
    // Loading and error are checked separately, so the spinner and the error banner can both show
    // at once.
    if (state.isLoading) {
        AppLoadingSpinner(Modifier.size(tv(48.dp, scale)), Color(0xFF6F82FF))
    }
    state.error?.let {
        Spacer(Modifier.height(tv(12.dp, scale)))
        // The corner radius does not go through tv, so it stays 6.dp whatever the scale.
        Text(it, modifier = Modifier.fillMaxWidth().background(Color(0x665B1E1E), RoundedCornerShape(6.dp)).padding(tv(12.dp, scale)), color = Color(0xFFFFD4D4), fontSize = tv(14.sp, scale), fontWeight = FontWeight.Bold)
    }
}

// A spinner centred inside a rounded purple tile.
@Composable
private fun LoadingPulse(scale: Float = 1f) {
    // The 22.dp clip radius skips tv, unlike the tile and spinner sizes.
    Box(modifier = Modifier.size(tv(74.dp, scale)).clip(RoundedCornerShape(22.dp)).background(purpleSelectionBrush()), contentAlignment = Alignment.Center) { AppLoadingSpinner(Modifier.size(tv(44.dp, scale))) }
}
