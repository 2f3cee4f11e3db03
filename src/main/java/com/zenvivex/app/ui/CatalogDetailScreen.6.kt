package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

// ── Movie footer (CATEGORIA / ANO / NOTA) ────────────────────────────────────
@Composable
private fun MovieFooter(details: CatalogDetails, category: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A whitespace-only genre also falls back to the caller's category instead of showing an
        // empty card.
        InfoCard(label = "CATEGORIA", value = details.genre.ifBlank { category })
        InfoCard(label = "ANO", value = details.year.ifBlank { "Não informado" })
        // A blank rating shows as "0.0", indistinguishable from a real zero score.
        InfoCard(label = "NOTA", value = details.rating.ifBlank { "0.0" })
    }
}

@Composable
private fun InfoCard(label: String, value: String) {
    // Fixed 210×92 size keeps the three cards equal; clipping before background keeps the fill
    // inside the rounded corners.
    Column(
        modifier = Modifier
            .width(210.dp)
            .height(92.dp)
            .clip(RoundedCornerShape(24.dp))
            .border(2.dp, appBorder, RoundedCornerShape(24.dp))
            .background(appPanel)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = appPurpleBorder, fontSize = 13.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        // Limited to one ellipsized line so long values cannot outgrow the fixed card height.
        Text(
            value,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
