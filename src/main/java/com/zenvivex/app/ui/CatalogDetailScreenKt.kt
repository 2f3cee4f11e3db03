package com.zenvivex.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

private val catalogJson = Json { ignoreUnknownKeys = true }

@Composable
fun CatalogDetailScreen(
    item: PlaylistItem?,
    items: List<PlaylistItem>,
    openSeasonPicker: Boolean = false,
    onSeasonPickerOpened: () -> Unit = {},
    onSeriesEpisodesLoaded: (List<PlaylistItem>) -> Unit = {},
    onBack: () -> Unit,
    onPlay: (PlaylistItem) -> Unit
) {
    if (item == null) {
        Box(Modifier.fillMaxSize().background(AppBlack), contentAlignment = Alignment.Center) {
            TextButton(onClick = onBack) { Text("Voltar") }
        }
        return
    }

    // Short VOD items return before any state here is remembered.
    if (isVerticalShortVod(item)) {
        ShortVodDetailScreen(item = item, onBack = onBack, onPlay = onPlay)
        return
    }

    val title = if (item.type == ContentType.SERIES) displaySeriesName(item.name) else item.name
    var remoteEpisodes by remember(item.url) { mutableStateOf<List<PlaylistItem>>(emptyList()) }
    // Series start in the loading state, so the picker shows loading before the fetch below has
    // run.
    var loadingEpisodes by remember(item.url) { mutableStateOf(item.type == ContentType.SERIES) }
    val episodes = remember(item, items, remoteEpisodes) {
        // Remote episodes win. While they are empty, episodes are matched from the local items
        // list.
        remoteEpisodes.ifEmpty { relatedEpisodes(item, items) }
    }
    val seasons = remember(episodes) { seasonsFor(episodes) }
    // Keyed on seasons, so a new season list resets the choice. With no seasons it defaults to 1.
    var selectedSeason by remember(item.url, seasons) { mutableStateOf(seasons.firstOrNull() ?: 1) }
    val selectedEpisodes = remember(episodes, selectedSeason) {
        episodes
            .filter { seasonOf(it.name) == selectedSeason }
            .sortedWith(compareBy<PlaylistItem>({ episodeOf(it.name) ?: 999 }, { it.name }, { it.url }))
    }.ifEmpty { episodes }
    val firstEpisode = selectedEpisodes.firstOrNull()
    // For a series with no episodes this stays the series item, but the Play action opens the
    // season picker in that case.
    val playTarget = if (item.type == ContentType.SERIES && firstEpisode != null) firstEpisode else item
    val context = LocalContext.current
    var favorite by remember(item.url) { mutableStateOf(MovieUserData.isFavorite(context, item)) }
    var watchedPosition by remember(item.url) { mutableStateOf(MovieUserData.watchedPosition(context, item)) }
    // Recomputed when watchedPosition changes, which re-reads the saved last episode. Without a
    // saved episode it falls back to playTarget.
    val continueTarget = remember(item, episodes, watchedPosition) {
        if (item.type == ContentType.SERIES) {
            val savedEpisode = MovieUserData.lastSeriesEpisodeUrl(context, item)
            episodes.firstOrNull { it.url == savedEpisode } ?: playTarget
        } else {
            item
        }
    }
    var details by remember(item.url) { mutableStateOf(localCatalogDetails(item)) }
    var overviewExpanded by remember(item.url) { mutableStateOf(false) }
    var showSeasonPicker by remember(item.url) { mutableStateOf(false) }
    val playFocusRequester = remember(item.url) { FocusRequester() }
    val continueFocusRequester = remember(item.url) { FocusRequester() }
    // Details start from local data so the screen fills at once. Each url change restarts the
    // fetch.
    LaunchedEffect(item.url) {
        if (item.type == ContentType.SERIES) {
            loadingEpisodes = true
            val seriesData = fetchSeriesInfo(item)
            remoteEpisodes = seriesData.episodes
            val remoteDetails = seriesData.details
            // Remote series details replace local ones only when hasContent reports something in
            // them.
            details = if (hasContent(remoteDetails)) remoteDetails else localCatalogDetails(item)
            loadingEpisodes = false
        } else if (isVerticalShortVod(item)) {
            details = localCatalogDetails(item)
        } else {
            val localDetails = localCatalogDetails(item)
            details = localDetails
            // Quick details get 2.2 s; on timeout withTimeoutOrNull yields null, and that null is
            // what gets merged into the local details.
            val quickDetails = withTimeoutOrNull(2_200) { quickDetails(item) }
            details = mergeCatalogDetails(localDetails, quickDetails)
            // The slower full lookup (up to 5 s) runs only when the overview is still blank or
            // there is still no backdrop after the quick pass.
            if (details.overview.isBlank() || details.backdropUrl == null) {
                val fullDetails = withTimeoutOrNull(5_000) { fullDetails(item) }
                details = mergeCatalogDetails(details, fullDetails)
            }
        }
        // Series progress comes from seriesWatchedPosition, other items from watchedPosition.
        watchedPosition = if (item.type == ContentType.SERIES) {
            MovieUserData.seriesWatchedPosition(context, item)
        } else {
            MovieUserData.watchedPosition(context, item)
        }
    }
    // This re-runs when the effect above refreshes watchedPosition, so focus moves to Continue
    // once saved progress is known.
    LaunchedEffect(item.url, watchedPosition) {
        // The short delay gives the buttons a chance to attach their requesters. requestFocus
        // throws if a requester is not attached, and any such failure is swallowed here.
        delay(120)
        try {
            // The 60 000 ms (one minute) threshold matches hasProgress in ActionRow, so focus goes
            // only to a Continue button that is shown.
            if (watchedPosition >= 60_000L) {
                continueFocusRequester.requestFocus()
            } else {
                playFocusRequester.requestFocus()
            }
        } catch (_: Throwable) {
        }
    }
    // Opens the picker only for series, then calls onSeasonPickerOpened so the caller can clear
    // openSeasonPicker.
    LaunchedEffect(openSeasonPicker, item.url) {
        if (openSeasonPicker && item.type == ContentType.SERIES) {
            showSeasonPicker = true
            onSeasonPickerOpened()
        }
    }
    // Fires again whenever the list changes, including the local fallback before remote episodes
    // arrive.
    LaunchedEffect(item.url, episodes) {
        if (item.type == ContentType.SERIES) onSeriesEpisodesLoaded(episodes)
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Layers are drawn in order: the backdrop, then a horizontal gradient that darkens the
        // text side, then a vertical tint.
        AsyncImage(
            model = details.backdropUrl ?: details.posterUrl ?: item.logo,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Color(0xF8000000),
                    0.34f to Color(0xD9000000),
                    0.72f to Color(0x99000000),
                    1.0f to Color(0xDD000000)
                )
            )
        )
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color(0x66000000),
                    0.58f to Color(0x33000000),
                    1f to Color(0xEE00243A)
                )
            )
        )

        TextButton(
            onClick = onBack,
            modifier = Modifier.padding(start = 18.dp, top = 8.dp).focusProperties { }
        ) {
            Text("Voltar")
        }

        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 78.dp, end = 58.dp)
                .width(520.dp)
                .height(650.dp)
                .clip(RoundedCornerShape(38.dp))
                .border(3.dp, Color(0x6638BDF8), RoundedCornerShape(38.dp))
                .background(Color(0xAA050811))
        ) {
            AsyncImage(
                model = details.posterUrl ?: item.logo,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color(0x22000000),
                        1f to Color(0xAA000000)
                    )
                )
            )
        }

        Column(
            Modifier.fillMaxWidth(0.58f).padding(start = 60.dp, top = 72.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = Color.White,
                fontSize = 78.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 82.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(24.dp))
            MetaRow(item, details)
            Spacer(Modifier.height(20.dp))
            // The fallback wording is chosen by content type.
            val overview = details.overview.ifBlank {
                if (item.type == ContentType.SERIES) "Sinopse não informada pelo servidor para esta série." else "Sinopse não informada pelo servidor para este filme."
            }
            OverviewBlock(
                overview = overview,
                expanded = overviewExpanded,
                onExpand = { overviewExpanded = true },
                onCollapse = { overviewExpanded = false }
            )
            Spacer(Modifier.height(18.dp))
            InfoLine("CATEGORIA", details.genre.ifBlank { item.group })
            if (details.director.isNotBlank()) InfoLine("DIREÇÃO", details.director)
            InfoLine(if (item.type == ContentType.SERIES) "TEMPORADAS" else "TIPO", detailKind(item, seasons.size))
            Spacer(Modifier.height(26.dp))
            ActionRow(
                isFavorite = favorite,
                hasProgress = watchedPosition >= 60_000L,
                isSeries = item.type == ContentType.SERIES,
                onFavorite = {
                    favorite = !favorite
                    MovieUserData.setFavorite(context, item, favorite)
                },
                onPlay = {
                    if (item.type == ContentType.SERIES && firstEpisode == null) {
                        showSeasonPicker = true
                    } else {
                        onPlay(playTarget)
                    }
                },
                onContinue = {
                    if (item.type == ContentType.SERIES && continueTarget.url.startsWith("series:")) {
                        showSeasonPicker = true
                    } else {
                        onPlay(continueTarget)
                    }
                },
                onSeasons = { showSeasonPicker = true },
                playFocusRequester = playFocusRequester,
                continueFocusRequester = continueFocusRequester
            )
        }

        // Drawn last so the season picker covers the whole detail screen. Non-series items get the
        // footer instead.
        if (item.type == ContentType.SERIES && showSeasonPicker) {
            SeriesSeasonScreen(
                title = title,
                seasons = seasons,
                selectedSeason = selectedSeason,
                onSeasonSelected = { selectedSeason = it },
                episodes = episodes,
                loading = loadingEpisodes,
                onPlay = onPlay,
                onClose = { showSeasonPicker = false },
                modifier = Modifier
                    .fillMaxSize()
            )
        } else if (item.type != ContentType.SERIES) {
            MovieFooter(
                details = details,
                fallbackGenre = item.group,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(0.62f)
                    .padding(start = 60.dp, bottom = 28.dp)
            )
        }
    }
}
