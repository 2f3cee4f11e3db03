package com.zenvivex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem

// Meta row that shows a title's type, year, quality and rating.
@Composable
private fun MetaRow(item: PlaylistItem, details: CatalogDetails) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Badge(if (item.type == ContentType.SERIES) "SÉRIE" else "FILME")
        // A blank year shows a placeholder instead of an empty text.
        Text(details.year.ifBlank { "Ano não informado" }, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("•", color = Color(0xFFB9C1CF), fontSize = 17.sp)
        Text(if (item.type == ContentType.SERIES) "Série" else "Filme", color = Color(0xFF62B7FF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Badge("HD", Color(0xFFFFD04A), Color.Black)
        // Rating falls back from details to the playlist item, then to "0.0": blank details and
        // "7.2" on the item shows "Nota 7.2".
        Badge("Nota ${details.rating.ifBlank { item.rating.ifBlank { "0.0" } }}", Color(0xFFE8BE42), Color.Black)
    }
}

/**
 * Group matching uses the looser "short", so a group of "Shorts" also matches. The name must
 * contain "shorts" or "reels short", so a name with only "short" does not.
 */
private fun PlaylistItem.isVerticalShortVod(): Boolean = group.contains("reels", ignoreCase = true) || group.contains("short", ignoreCase = true) || name.contains("reels short", ignoreCase = true) || name.contains("shorts", ignoreCase = true)
