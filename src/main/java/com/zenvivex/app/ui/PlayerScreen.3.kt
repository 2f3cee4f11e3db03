package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvivex.app.data.PlaylistItem

// Full-screen overlay that covers the player while the next episode loads.
@Composable
private fun NextEpisodeLoadingOverlay(nextEpisode: PlaylistItem) {
    // Alpha 0xDD is 221 of 255, about 87% opaque black, so the player stays faintly visible behind
    // the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xDD000000)),
        contentAlignment = Alignment.Center
    ) {
        // Clip and border use the same 34.dp shape so the fill and outline corners match; the clip
        // comes before the background so the fill stays inside the rounded corners, and the
        // padding comes last so it only insets the text.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(34.dp))
                .background(appPanel)
                .border(2.dp, appPurpleBorder, RoundedCornerShape(34.dp))
                .padding(horizontal = 64.dp, vertical = 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                text = "Carregando próximo episódio...",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black
            )
            // Long episode names stop at two lines with an ellipsis, so the panel never grows past
            // that height.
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
