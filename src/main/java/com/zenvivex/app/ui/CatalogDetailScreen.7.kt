package com.zenvivex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvivex.app.data.PlaylistItem
import java.util.Locale

@Composable
private fun SeriesSeasonScreen(
    title: String,
    seasons: List<Int>,
    selectedSeason: Int,
    onSeason: (Int) -> Unit,
    episodes: List<PlaylistItem>,
    isLoading: Boolean,
    onPlay: (PlaylistItem) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val firstSeasonFocusRequester = remember(title, seasons) { FocusRequester() }
    val firstEpisodeFocusRequester = remember(title, episodes) { FocusRequester() }

    val seasonKey = remember(seasons) { seasons.joinToString("|") }
    // Keying on the joined contents rebuilds requesters only when the season values change,
    // keeping one requester per season index.
    val seasonFocusRequesters = remember(seasonKey) { List(seasons.size) { FocusRequester() } }

    // Falls back to all episodes when none match the selected season.
    val visibleEpisodes = remember(episodes, selectedSeason) {
        // Entries whose url starts with "series:" are dropped before both the season match and the
        // fallback, so they are never shown.
        val clean = episodes.filterNot { it.url.startsWith("series:") }
        // Locale.ROOT keeps the lowercase ordering the same on every device locale. The url is the
        // tiebreak for equal names.
        val filtered = clean.filter { seasonOf(it.name) == selectedSeason }.sortedWith(compareBy<PlaylistItem>({ it.name.lowercase(Locale.ROOT) }, { it.url.lowercase(Locale.ROOT) }))
        // The fallback groups by season number first. Its url tiebreak is case-sensitive, unlike
        // the filtered branch.
        filtered.ifEmpty { clean.sortedWith(compareBy<PlaylistItem>({ seasonOf(it.name) }, { it.name.lowercase(Locale.ROOT) }, { it.url }) ) }
    }
    // Requesters are rebuilt when the set or order of visible urls changes, so index i always
    // matches visibleEpisodes[i].
    val episodesKey = remember(visibleEpisodes) { visibleEpisodes.joinToString("|") { item -> item.url } }
    val episodeFocusRequesters = remember(episodesKey) { List(visibleEpisodes.size) { FocusRequester() } }
    // indexOf gives -1 when selectedSeason is not in seasons, so coerceAtLeast(0) targets the
    // first season; with no seasons at all, getOrNull(0) is null and the shared first-season
    // requester is used.
    val selectedSeasonFocus = seasonFocusRequesters.getOrNull(seasons.indexOf(selectedSeason).coerceAtLeast(0)) ?: firstSeasonFocusRequester
    LaunchedEffect(title, seasons, episodes) {
        // requestFocus throws if the requester is not attached to any node yet, as when seasons is
        // empty. This reruns whenever title, seasons or episodes change, so focus returns to the
        // first season after each episode reload.
        runCatching { firstSeasonFocusRequester.requestFocus() }
    }

    Box(
        modifier = modifier
            .background(Brush.verticalGradient(0f to Color(0xFB020204), 0.55f to Color(0xFA050509), 1f to Color(0xF9070610)))
            .padding(horizontal = 52.dp, vertical = 34.dp)
    ) {
        TextButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopStart)
                .focusProperties { canFocus = true }
        ) {
            Text("←")
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 36.dp)
        ) {
            Text(title, color = Color.White, fontSize = 58.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 92.dp))
            Spacer(Modifier.height(26.dp))
            Text("Temporadas", color = appPurpleBorder, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(18.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp), modifier = Modifier.focusGroup()) {
                itemsIndexed(seasons) { index, season ->
                    var focused by remember { mutableStateOf(false) }
                    val selected = season == selectedSeason
                    TextButton(
                        onClick = { onSeason(season) },
                        modifier = Modifier
                            .then(if (index == 0) Modifier.focusRequester(firstSeasonFocusRequester) else Modifier)
                            .then(seasonFocusRequesters.getOrNull(index)?.let { Modifier.focusRequester(it) } ?: Modifier)
                            .focusProperties {
                                // Explicit neighbours stop at the ends, so D-pad left on the first
                                // season and right on the last set no target.
                                if (index > 0) seasonFocusRequesters.getOrNull(index - 1)?.let { left = it }
                                if (index < seasons.lastIndex) seasonFocusRequesters.getOrNull(index + 1)?.let { right = it }
                                // Down is set only when episodes exist, because the first-episode
                                // requester is attached only to a rendered card.
                                if (visibleEpisodes.isNotEmpty()) down = firstEpisodeFocusRequester
                            }
                            .onFocusChanged { focused = it.isFocused },
                        shape = RoundedCornerShape(22.dp),
                        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused || selected) appPurpleBorder else appBorder)
                    ) {
                        Text(season.toString(), color = Color.White, fontSize = 18.sp, fontWeight = if (selected) FontWeight.Black else FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(26.dp))
            Text("Episódios (${visibleEpisodes.size})", color = appPurpleBorder, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(18.dp))
            // weight(1f) gives the episode panel all height left below the headers.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(34.dp))
                    .background(Color(0xE8020710))
                    .border(2.dp, appBorder, RoundedCornerShape(34.dp))
                    .padding(horizontal = 22.dp, vertical = 18.dp)
            ) {
                when {
                    // Loading text appears only while nothing is visible, so episodes already
                    // shown stay on screen during a reload.
                    isLoading && visibleEpisodes.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Carregando episódios...", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                    }
                    visibleEpisodes.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Nenhum episódio encontrado no servidor.", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    }
                    else -> Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .horizontalScroll(rememberScrollState())
                            .focusGroup(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // getOrNull returns null for index - 1 on the first card and index + 1 on
                        // the last, so edge cards get no neighbour on that side.
                        visibleEpisodes.forEachIndexed { index, episode ->
                            EpisodeCard(
                                episode,
                                MovieUserData.watchedPosition(context, episode),
                                MovieUserData.watchedDuration(context, episode),
                                onPlay,
                                index,
                                if (index == 0) firstEpisodeFocusRequester else null,
                                episodeFocusRequesters.getOrNull(index),
                                episodeFocusRequesters.getOrNull(index - 1),
                                episodeFocusRequesters.getOrNull(index + 1),
                                selectedSeasonFocus
                            )
                        }
                    }
                }
            }
        }
    }
}
