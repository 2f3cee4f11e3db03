package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import kotlin.collections.ifEmpty
import kotlin.text.Regex
import kotlin.text.RegexOption

@Composable
private fun ProgressStrip(positionMs: Long, durationMs: Long, modifier: Modifier = Modifier) {
    // Without a known duration a small placeholder fill is shown.
    val progress = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0.18f
    // Integer division truncates and the label never drops below 1, so 0–119999 ms shows "1min"
    // and 150000 ms shows "2min".
    val minutes = (positionMs / 60000L).coerceAtLeast(1L)
    Box(
        modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xF0050811))
            .border(2.dp, Color(0xFFFFD54A), RoundedCornerShape(16.dp))
            .padding(horizontal = 8.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .height(22.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFFD54A))
        )
        // Drawn after the full-width track so the red fill sits on top; progress 0.25 covers a
        // quarter of it.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(progress)
                .height(22.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFF1744))
        )
        Text(
            text = "${minutes}min",
            modifier = Modifier
                .align(Alignment.Center)
                .background(Color(0xD6000000), RoundedCornerShape(99.dp))
                .border(1.dp, Color(0xCCFFFFFF), RoundedCornerShape(99.dp))
                .padding(horizontal = 16.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
    }
}

private fun relatedEpisodes(item: PlaylistItem, items: List<PlaylistItem>): List<PlaylistItem> =
    if (item.type == ContentType.SERIES) {
        val titleKey = seriesTitleKey(item)
        // Episodes are ordered by season, then episode, with name breaking ties; an empty match
        // still yields the item itself.
        items.filter { seriesTitleKey(it) == titleKey }
            .sortedWith(compareBy<PlaylistItem>({ seasonOf(it.name) }, { episodeNumber(it.name) }, { it.name }))
            .ifEmpty { listOf(item) }
    } else {
        // Non-series items are grouped by group, falling back to just this item.
        items.filter { it.group == item.group }.ifEmpty { listOf(item) }
    }

/**
 * Distinct seasons in ascending order, never empty: no episodes gives [1].
 */
private fun seasonsFor(episodes: List<PlaylistItem>): List<Int> =
    episodes.map { seasonOf(it.name) }.distinct().sorted().ifEmpty { listOf(1) }

internal fun seasonOf(name: String): Int = seasonNumber(name)

private fun episodeLabel(name: String): String {
    val season = seasonOf(name)
    // A tagged episode keeps its digits as written, so "E07" gives "07", while the episodeNumber
    // fallback prints an unpadded Int.
    val episode = Regex("""\bS\d{1,3}\s*(?:E|EP)(\d{1,3})\b""", RegexOption.IGNORE_CASE)
        .find(name)?.groupValues?.getOrNull(1)
        ?: episodeNumber(name).toString()
    return "S$season.E$episode"
}

private fun detailKind(item: PlaylistItem, seasonCount: Int): String =
    if (item.type == ContentType.SERIES) "$seasonCount temporada(s)" else "Filme"

private fun CatalogDetails.hasContent(): Boolean = overview.isNotBlank() || year.isNotBlank() ||
    rating.isNotBlank() || genre.isNotBlank() || director.isNotBlank() ||
    backdropUrl != null || posterUrl != null

/**
 * Group doubles as genre; year and director keep their defaults.
 */
private fun localCatalogDetails(item: PlaylistItem) = CatalogDetails(
    overview = item.description,
    rating = item.rating,
    genre = item.group,
    posterUrl = item.logo
)

/**
 * Each remote field wins unless blank or null, in which case the local value fills it; a null
 * remote returns local unchanged.
 */
private fun mergeCatalogDetails(local: CatalogDetails, remote: CatalogDetails?): CatalogDetails {
    if (remote == null) return local
    return CatalogDetails(
        overview = remote.overview.ifBlank { local.overview },
        year = remote.year.ifBlank { local.year },
        rating = remote.rating.ifBlank { local.rating },
        genre = remote.genre.ifBlank { local.genre },
        director = remote.director.ifBlank { local.director },
        backdropUrl = remote.backdropUrl ?: local.backdropUrl,
        posterUrl = remote.posterUrl ?: local.posterUrl
    )
}
