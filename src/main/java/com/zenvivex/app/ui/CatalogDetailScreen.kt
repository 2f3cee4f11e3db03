/*
 * Renders the detail screen for one movie or series on a layout driven by the D-pad, and loads the
 * data it shows. CatalogDetailScreen sends short vertical videos to ShortVodDetailScreen. For
 * every other entry it starts from details built from the playlist item. For a series it then
 * fetches seasons and episodes from a player API on the IO dispatcher; for a movie it merges
 * TmdbClient lookups, each under a timeout. Episodes come from the remote load when it returns
 * any, otherwise from matching items in the passed list, and are grouped by seasons read from
 * their names. Focus requesters are created per item URL and passed down to ActionRow,
 * SeriesSeasonScreen and EpisodeCard, where explicit focus targets replace the default traversal.
 */
package com.zenvivex.app.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvivex.app.BuildConfig
import com.zenvivex.app.data.AppNetwork
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import java.io.BufferedReader
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlin.collections.ifEmpty
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almost all remembered state is keyed on item.url, so opening another entry resets its episodes,
 * favorite flag, progress, details, synopsis expansion and season picker. The three callbacks with
 * defaults let the caller open the picker from outside, learn when it opened, and receive the
 * episode list. onPlay gets whichever PlaylistItem the pressed control resolves to: the entry
 * itself, the first episode of the selected season, or the episode saved as last watched.
 */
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
    // With no item there is nothing to load, so the screen shows only a back button and returns
    // before any state is created.
    if (item == null) {
        Box(Modifier.fillMaxSize().background(AppBlack), contentAlignment = Alignment.Center) {
            TextButton(onClick = onBack) { Text("Voltar") }
        }
        return
    }

    // This check runs before any state is remembered, so a short video never starts the series
    // fetch, the TmdbClient lookups or the focus effects below.
    if (item.isVerticalShortVod()) {
        ShortVodDetailScreen(item = item, onBack = onBack, onPlay = onPlay)
        return
    }

    // A series row is often named after one of its episodes, so the heading shows the name with
    // the episode tag and season words removed.
    val title = if (item.type == ContentType.SERIES) displaySeriesName(item.name) else item.name
    // Filled only by the load effect below. It starts empty again for each item.url, so a new
    // entry never shows the episodes of the previous one.
    var remoteEpisodes by remember(item.url) { mutableStateOf<List<PlaylistItem>>(emptyList()) }
    // Starts true for a series, so until the fetch ends the season picker shows the loading text
    // rather than the "no episodes" message.
    var loadingEpisodes by remember(item.url) { mutableStateOf(item.type == ContentType.SERIES) }
    // A remote list that is not empty always wins. Otherwise relatedEpisodes matches items by
    // series title key, or by group for a movie, and falls back to listOf(item). The result is
    // therefore never empty.
    val episodes = remember(item, items, remoteEpisodes) {
        remoteEpisodes.ifEmpty { relatedEpisodes(item, items) }
    }
    // Distinct season numbers in ascending order, and at least [1] when the list is empty.
    val seasons = remember(episodes) { seasonsFor(episodes) }
    // Also keyed on seasons, so when remote episodes arrive and the season list changes, for
    // example from [1] to [1, 2, 3], the selection resets to the lowest season.
    var selectedSeason by remember(item.url, seasons) { mutableStateOf(seasons.firstOrNull() ?: 1) }
    // Episodes of the selected season, ordered by episode number, then name, then URL. The ifEmpty
    // outside remember falls back to the whole unsorted list when no name parses to the selected
    // season.
    val selectedEpisodes = remember(episodes, selectedSeason) {
        episodes
            .filter { seasonOf(it.name) == selectedSeason }
            .sortedWith(compareBy<PlaylistItem>({ episodeNumber(it.name) }, { it.name }, { it.url }))
    }.ifEmpty { episodes }
    // For a series this is the first episode of the selected season. It can be the series item
    // itself when the episode list fell back to it.
    val firstEpisode = selectedEpisodes.firstOrNull()
    val playTarget = if (item.type == ContentType.SERIES && firstEpisode != null) firstEpisode else item
    val context = LocalContext.current
    // Both values are read synchronously from MovieUserData at first composition. The load effect
    // replaces watchedPosition once loading finishes.
    var favorite by remember(item.url) { mutableStateOf(MovieUserData.isFavorite(context, item)) }
    var watchedPosition by remember(item.url) { mutableStateOf(MovieUserData.watchedPosition(context, item)) }
    // For a series, the episode whose URL matches the saved last-episode URL, else playTarget.
    // Keyed on watchedPosition, so it is recomputed after the load effect refreshes progress.
    val continueTarget = remember(item, episodes, watchedPosition) {
        if (item.type == ContentType.SERIES) {
            val savedEpisode = MovieUserData.lastSeriesEpisodeUrl(context, item)
            episodes.firstOrNull { it.url == savedEpisode } ?: playTarget
        } else {
            item
        }
    }
    // Starts with playlist data only. The load effect replaces it once, or more than once for
    // movies as each lookup lands.
    var details by remember(item.url) { mutableStateOf(localCatalogDetails(item)) }
    var overviewExpanded by remember(item.url) { mutableStateOf(false) }
    var showSeasonPicker by remember(item.url) { mutableStateOf(false) }
    // Two requesters let the focus effect choose between the play button and the continue button.
    // Both are recreated with the item.
    val playFocusRequester = remember(item.url) { FocusRequester() }
    val continueFocusRequester = remember(item.url) { FocusRequester() }
    // For a series, the fetch result replaces the episodes, and the remote details are kept only
    // when any field has content; otherwise the local details stay. For a movie, the local details
    // show at once, then a quick lookup capped at 2,200 ms is merged. The slower lookup, capped at
    // 5,000 ms, runs only when the synopsis is still blank or no backdrop exists.
    LaunchedEffect(item.url) {
        if (item.type == ContentType.SERIES) {
            loadingEpisodes = true
            val seriesData = fetchSeriesInfo(item)
            remoteEpisodes = seriesData.episodes
            val remoteDetails = seriesData.details
            details = if (remoteDetails.hasContent()) remoteDetails else localCatalogDetails(item)
            loadingEpisodes = false
        } else if (item.isVerticalShortVod()) {
            details = localCatalogDetails(item)
        } else {
            val localDetails = localCatalogDetails(item)
            details = localDetails
            // withTimeoutOrNull yields null on timeout. mergeCatalogDetails then returns the local
            // details unchanged, so a slow lookup never blanks what is already shown.
            val quickDetails = withTimeoutOrNull(2_200) { TmdbClient.quickDetailsFor(item) }
            details = mergeCatalogDetails(localDetails, quickDetails)
            if (details.overview.isBlank() || details.backdropUrl == null) {
                val fullDetails = withTimeoutOrNull(5_000) { TmdbClient.detailsFor(item) }
                details = mergeCatalogDetails(details, fullDetails)
            }
        }
        // Progress is read again after loading. A series uses its own series position. The new
        // value re-keys both continueTarget and the focus effect below.
        watchedPosition = if (item.type == ContentType.SERIES) {
            MovieUserData.seriesWatchedPosition(context, item)
        } else {
            MovieUserData.watchedPosition(context, item)
        }
    }
    // The 120 ms delay lets the buttons be laid out first. Continue is chosen only at 60,000 ms or
    // more, the same threshold that decides whether ActionRow shows that button at all. Any
    // exception from requestFocus, such as a requester not yet attached, is ignored.
    LaunchedEffect(item.url, watchedPosition) {
        delay(120)
        try {
            if (watchedPosition >= 60_000L) {
                continueFocusRequester.requestFocus()
            } else {
                playFocusRequester.requestFocus()
            }
        } catch (_: Throwable) {
        }
    }
    // The caller can ask for the picker to open. Only a series honours the request.
    // onSeasonPickerOpened then tells the caller it may clear the flag, so the picker does not
    // reopen on the next entry.
    LaunchedEffect(openSeasonPicker, item.url) {
        if (openSeasonPicker && item.type == ContentType.SERIES) {
            showSeasonPicker = true
            onSeasonPickerOpened()
        }
    }
    // Reports every episode list the screen uses, including the local fallback shown before the
    // remote load ends and the remote list that replaces it.
    LaunchedEffect(item.url, episodes) {
        if (item.type == ContentType.SERIES) onSeriesEpisodesLoaded(episodes)
    }

    // Children draw in order: the backdrop, two gradient scrims, the back button, the poster card,
    // the text column, and finally either the season picker overlay or the movie footer on top.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The backdrop falls back to the poster, then to the playlist logo. A null model leaves
        // the area empty under the scrims.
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

        // Poster card pinned to the top-right. It uses the poster or logo, never the backdrop.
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

        // The text column spans 58% of the width, so long titles and synopses stay clear of the
        // poster card.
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
            // A blank synopsis is replaced by a fixed notice whose wording depends on whether the
            // entry is a series or a movie.
            val overview = details.overview.ifBlank {
                if (item.type == ContentType.SERIES) "Sinopse não informada pelo servidor para esta série." else "Sinopse não informada pelo servidor para este filme."
            }
            OverviewBlock(
                text = overview,
                expanded = overviewExpanded,
                onExpand = { overviewExpanded = true },
                onCollapse = { overviewExpanded = false }
            )
            Spacer(Modifier.height(18.dp))
            // The genre from details wins. When it is blank, the playlist group is shown instead.
            InfoLine("CATEGORIA", details.genre.ifBlank { item.group })
            if (details.director.isNotBlank()) InfoLine("DIREÇÃO", details.director)
            // For a series the value counts seasons; three seasons give "3 temporada(s)". Any
            // other entry shows "Filme".
            InfoLine(if (item.type == ContentType.SERIES) "TEMPORADAS" else "TIPO", detailKind(item, seasons.size))
            Spacer(Modifier.height(26.dp))
            // hasProgress uses the same 60,000 ms threshold as the focus effect. The continue
            // button therefore exists whenever that effect tries to focus it.
            ActionRow(
                favorite = favorite,
                hasProgress = watchedPosition >= 60_000L,
                showSeasonButton = item.type == ContentType.SERIES,
                onFavorite = {
                    favorite = !favorite
                    MovieUserData.setFavorite(context, item, favorite)
                },
                onPlay = {
                    if (item.type == ContentType.SERIES && firstEpisode == null) {
                        // With no episode to start, play opens the season picker instead of
                        // playing.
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
                onSeasonPicker = { showSeasonPicker = true },
                playFocusRequester = playFocusRequester,
                continueFocusRequester = continueFocusRequester
            )
        }

        // The open picker covers the whole screen. A movie gets the footer instead. A series whose
        // picker is closed shows neither.
        if (item.type == ContentType.SERIES && showSeasonPicker) {
            SeriesSeasonScreen(
                title = title,
                seasons = seasons,
                selectedSeason = selectedSeason,
                onSeason = { selectedSeason = it },
                episodes = episodes,
                isLoading = loadingEpisodes,
                onPlay = onPlay,
                onDismiss = { showSeasonPicker = false },
                modifier = Modifier
                    .fillMaxSize()
            )
        } else if (item.type != ContentType.SERIES) {
            MovieFooter(
                details = details,
                category = item.group,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(0.62f)
                    .padding(start = 60.dp, bottom = 28.dp)
            )
        }
    }
}

// Meta row that shows a title's type, year, quality and rating.
@Composable
private fun MetaRow(item: PlaylistItem, details: CatalogDetails) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Badge(if (item.type == ContentType.SERIES) "SÉRIE" else "FILME")
        Text(details.year.ifBlank { "Ano não informado" }, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("•", color = Color(0xFFB9C1CF), fontSize = 17.sp)
        Text(if (item.type == ContentType.SERIES) "Série" else "Filme", color = Color(0xFF62B7FF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Badge("HD", Color(0xFFFFD04A), Color.Black)
        // The rating falls back from details to the playlist rating, then to "0.0". The "HD" badge
        // beside it is fixed text and does not depend on the stream.
        Badge("Nota ${details.rating.ifBlank { item.rating.ifBlank { "0.0" } }}", Color(0xFFE8BE42), Color.Black)
    }
}

/**
 * Case-insensitive substring tests. A group containing "reels" or "short" matches, so "Short
 * Films" and "Shorts" both count. So does a name containing "reels short" or "shorts".
 */
private fun PlaylistItem.isVerticalShortVod(): Boolean = group.contains("reels", ignoreCase = true) || group.contains("short", ignoreCase = true) || name.contains("reels short", ignoreCase = true) || name.contains("shorts", ignoreCase = true)

/**
 * Built only from playlist fields, with no network load. The play button is its only focus target
 * set by code.
 */
@Composable
private fun ShortVodDetailScreen(
    item: PlaylistItem,
    onBack: () -> Unit,
    onPlay: (PlaylistItem) -> Unit
) {
    val playFocusRequester = remember(item.url) { FocusRequester() }
    LaunchedEffect(item.url) {
        // Short pause so the play button is laid out before it takes focus.
        delay(120)
        // runCatching ignores the failure thrown when the requester is not yet attached to a
        // laid-out node.
        runCatching { playFocusRequester.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(AppBlack), contentAlignment = Alignment.TopStart) {
        // The focus properties and the content lambda are file-level values, so every
        // recomposition passes the same instances.
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .padding(start = 18.dp, top = 8.dp)
                .focusProperties(shortVodBackFocusProperties),
            content = shortVodBackContent
        )

        Column(
            modifier = Modifier.fillMaxWidth(0.58f).padding(start = 60.dp, top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name,
                color = Color.White,
                fontSize = 70.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 76.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(24.dp))
            // Uses local details only, so the year always falls back to its "not informed" text on
            // this screen.
            MetaRow(item, localCatalogDetails(item))
            Spacer(Modifier.height(20.dp))

            // The synopsis is shown only when the description is not blank. The expand and
            // collapse callbacks do nothing, so a long text stays at four lines even though its OK
            // hint is still shown.
            if (item.description.isNotBlank()) {
                OverviewBlock(
                    text = item.description,
                    expanded = false,
                    onExpand = shortVodOverviewExpand,
                    onCollapse = shortVodOverviewCollapse
                )
                Spacer(Modifier.height(18.dp))
            }

            InfoLine("CATEGORIA", item.group)
            Spacer(Modifier.height(28.dp))

            // Drives the purple background and thicker border while the play button has focus.
            var playFocused by remember { mutableStateOf(false) }
            Button(
                onClick = remember(onPlay, item) { { onPlay(item) } },
                modifier = Modifier
                    .width(230.dp)
                    .height(72.dp)
                    .background(
                        color = if (playFocused) AppPurple else AppGraphite,
                        shape = shortVodPlayShape
                    )
                    .border(
                        width = if (playFocused) 6.dp else 1.dp,
                        color = if (playFocused) AppPurpleBorder else AppBorder,
                        shape = shortVodPlayShape
                    )
                    .focusRequester(playFocusRequester)
                    .onFocusChanged { playFocused = it.isFocused },
                shape = shortVodPlayShape,
                colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White),
                content = shortVodPlayContent
            )
        }

        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 70.dp)
                .width(430.dp)
                .height(660.dp)
                .clip(RoundedCornerShape(38.dp))
                .border(3.dp, Color(0x6638BDF8), RoundedCornerShape(38.dp))
                .background(Color(0xAA050811)),
            contentAlignment = Alignment.Center
        ) {
            // Without a logo, the card shows the first two characters of the name, upper-cased
            // with Locale.ROOT; "reels" gives "RE".
            if (item.logo.isNullOrBlank()) {
                val initials = item.name.take(2).uppercase(Locale.ROOT)
                Text(text = initials, color = Color(0xFFFF6B2A), fontSize = 54.sp, fontWeight = FontWeight.Black)
            } else {
                AsyncImage(
                    model = item.logo,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * Shared file-level values for the short video screen: empty focus properties for the back button,
 * and its label content.
 */
private val shortVodBackFocusProperties: FocusProperties.() -> Unit = {}

private val shortVodBackContent: @Composable RowScope.() -> Unit = {
    Text("< Voltar", fontWeight = FontWeight.Bold)
}

/**
 * One shape instance serves the background, the border and the button shape of the short video
 * play button.
 */
private val shortVodPlayShape = RoundedCornerShape(24.dp)
private val shortVodPlayContent: @Composable RowScope.() -> Unit = {
    Text("▶ PLAY", fontWeight = FontWeight.Black, fontSize = 26.sp)
}
/**
 * Empty callbacks that keep the short video synopsis fixed in its collapsed state.
 */
private val shortVodOverviewExpand: () -> Unit = {}
private val shortVodOverviewCollapse: () -> Unit = {}

/**
 * Text longer than 260 characters counts as long. Only long text reacts to OK, Up, Down or clicks,
 * and the caller's expanded flag decides which state is shown. The block is focusable either way,
 * and it gets a tinted background while focused.
 */
@Composable
private fun OverviewBlock(
    text: String,
    expanded: Boolean,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
) {
    val isLong = text.length > 260
    var focused by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (focused) Color(0x220B5CAD) else Color.Transparent)
            .focusable()
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Up collapses an expanded long text and consumes the key; otherwise Up passes on
                // and focus can leave upward. Enter, NumPadEnter and DirectionCenter toggle a long
                // text and are consumed. For short text every key passes through.
                when (event.key) {
                    // Down expands but is not consumed, so focus can still move on.
                    Key.DirectionDown -> {
                        if (isLong && !expanded) {
                            onExpand()
                        }
                        false
                    }
                    Key.DirectionUp -> {
                        if (isLong && expanded) {
                            onCollapse()
                            true
                        } else {
                            false
                        }
                    }
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        if (isLong) {
                            if (expanded) onCollapse() else onExpand()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            .clickable {
                if (isLong) {
                    if (expanded) onCollapse() else onExpand()
                }
            }
            .padding(horizontal = 2.dp, vertical = 4.dp)
    ) {
        // Expanded shows six lines and collapsed four, both ending in an ellipsis, so even the
        // expanded state can cut a very long synopsis.
        Text(
            text = text,
            color = Color(0xFFEDEFF5),
            fontSize = 24.sp,
            lineHeight = 32.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded) 6 else 4,
        )

        // The hint sits below the text only for long text, and its wording follows the current
        // state.
        if (isLong) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (expanded) "Pressione OK para recolher a sinopse" else "Pressione OK ou para baixo para ver a sinopse completa",
                color = Color(0xFFFFD54A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Small bordered badge; a transparent fill gets a fallback border color.
@Composable
private fun Badge(
    text: String,
    color: Color = Color.Transparent,
    textColor: Color = Color(0xFF82C7FF),
) {
    // The border needs a visible color, while the background below still uses the given color and
    // may stay transparent.
    val chosen = if (color == Color.Transparent) Color(0xFF3196DF) else color
    Box(
        modifier = Modifier
            .border(1.dp, chosen, RoundedCornerShape(4.dp))
            .background(color, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text = text, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// Label/value row for the catalog detail view; the value is cut to one line.
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed label width lines up the values of consecutive InfoLine rows.
        Text(label, color = Color(0xFFB5B8C2), fontSize = 15.sp, modifier = Modifier.width(120.dp))
        Text(value, color = Color(0xFFE5E7EF), fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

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
    // Focus flags are kept per button. They are not keyed, so they survive recompositions for as
    // long as ActionRow stays in place.
    var playFocused by remember { mutableStateOf(false) }
    var continueFocused by remember { mutableStateOf(false) }
    var seasonFocused by remember { mutableStateOf(false) }
    var favoriteFocused by remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the play button and the continue button take requesters, so CatalogDetailScreen can
        // focus them. The season button and the favorite box are reached by D-pad traversal alone.
        Button(
            onClick = onPlay,
            modifier = Modifier
                .width(230.dp)
                .height(72.dp)
                .background(
                    color = if (playFocused) AppPurple else AppGraphite,
                    shape = RoundedCornerShape(24.dp)
                )
                .border(
                    width = if (playFocused) 6.dp else 1.dp,
                    color = if (playFocused) AppPurpleBorder else AppBorder,
                    shape = RoundedCornerShape(24.dp)
                )
                .focusRequester(playFocusRequester)
                .onFocusChanged { playFocused = it.isFocused },
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppGraphite,
                contentColor = Color.White
            )
        ) { Text("▶  Assistir", fontWeight = FontWeight.Black, fontSize = 18.sp) }
        if (showSeasonButton) {
            Button(
                onClick = onSeasonPicker,
                modifier = Modifier
                    .width(250.dp)
                    .height(68.dp)
                    .background(
                        color = if (seasonFocused) AppPurple else AppGraphite,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .border(
                        width = if (seasonFocused) 6.dp else 1.dp,
                        color = if (seasonFocused) AppPurpleBorder else AppBorder,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .onFocusChanged { seasonFocused = it.isFocused },
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppGraphite,
                    contentColor = Color.White
                )
            ) { Text("▣  Temporada", fontWeight = FontWeight.Black, fontSize = 16.sp) }
        }
        // The continue button exists only with progress. When it is absent, continueFocusRequester
        // stays unattached and the focus effect targets play instead.
        if (hasProgress) {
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
        // onFocusChanged comes before focusable, so it reports that box's own focus. clickable
        // handles OK presses and touch, and calls onFavorite.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (favoriteFocused) AppGraphiteLight else AppGraphite)
                .border(
                    width = if (favoriteFocused) 6.dp else 1.dp,
                    color = if (favoriteFocused) AppPurpleBorder else AppBorder,
                    shape = RoundedCornerShape(24.dp)
                )
                .onFocusChanged { favoriteFocused = it.isFocused }
                .focusable()
                .clickable(onClick = onFavorite),
            contentAlignment = Alignment.Center
        ) {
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

// ── Movie footer (CATEGORIA / ANO / NOTA) ────────────────────────────────────
@Composable
private fun MovieFooter(details: CatalogDetails, category: String, modifier: Modifier = Modifier) {
    // Three fixed cards, each with a fallback: genre falls back to the playlist category, the year
    // to "Não informado", and the rating to "0.0".
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        InfoCard(label = "CATEGORIA", value = details.genre.ifBlank { category })
        InfoCard(label = "ANO", value = details.year.ifBlank { "Não informado" })
        InfoCard(label = "NOTA", value = details.rating.ifBlank { "0.0" })
    }
}

/**
 * A fixed 210 by 92 dp card. A value longer than one line is cut with an ellipsis.
 */
@Composable
private fun InfoCard(label: String, value: String) {
    Column(
        modifier = Modifier
            .width(210.dp)
            .height(92.dp)
            .clip(RoundedCornerShape(24.dp))
            .border(2.dp, AppBorder, RoundedCornerShape(24.dp))
            .background(AppPanel)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = AppPurpleBorder, fontSize = 13.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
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

/**
 * Full-screen season and episode picker drawn over the detail screen. The selected season belongs
 * to the caller and changes through onSeason. Focus starts on the first season chip, and each chip
 * and card has explicit left, right, up and down targets.
 */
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
    // Used to read stored progress for each episode card as the row is composed.
    val context = LocalContext.current
    // Recreated when the title or season list changes, so a new requester attaches to the new
    // first chip. The first-episode requester follows the episode list in the same way.
    val firstSeasonFocusRequester = remember(title, seasons) { FocusRequester() }
    val firstEpisodeFocusRequester = remember(title, episodes) { FocusRequester() }

    // The seasons joined into a key; [1, 2, 3] gives "1|2|3". An equal list keeps the same
    // per-chip requesters, and a changed one gets a new set sized to match.
    val seasonKey = remember(seasons) { seasons.joinToString("|") }
    val seasonFocusRequesters = remember(seasonKey) { List(seasons.size) { FocusRequester() } }

    // Falls back to all episodes when none match the selected season.
    val visibleEpisodes = remember(episodes, selectedSeason) {
        // Drops entries whose URL starts with "series:", so the series item used as a fallback
        // episode never shows as a card.
        val clean = episodes.filterNot { it.url.startsWith("series:") }
        // Sorted by lower-cased name, then URL. For zero-padded tags this matches episode order,
        // so "S01E02" comes before "S01E10".
        val filtered = clean.filter { seasonOf(it.name) == selectedSeason }.sortedWith(compareBy<PlaylistItem>({ it.name.lowercase(Locale.ROOT) }, { it.url.lowercase(Locale.ROOT) }))
        filtered.ifEmpty { clean.sortedWith(compareBy<PlaylistItem>({ seasonOf(it.name) }, { it.name.lowercase(Locale.ROOT) }, { it.url }) ) }
    }
    // URLs joined into a key, so the card requesters are rebuilt only when the visible episodes
    // change.
    val episodesKey = remember(visibleEpisodes) { visibleEpisodes.joinToString("|") { item -> item.url } }
    val episodeFocusRequesters = remember(episodesKey) { List(visibleEpisodes.size) { FocusRequester() } }
    // The chip of the selected season becomes the Up target of every card. A season missing from
    // the list maps to index 0, and with no chips at all the first-season requester is used.
    val selectedSeasonFocus = seasonFocusRequesters.getOrNull(seasons.indexOf(selectedSeason).coerceAtLeast(0)) ?: firstSeasonFocusRequester
    // Focus goes to the first season chip whenever the picker opens or its lists change, even if
    // another season is selected.
    LaunchedEffect(title, seasons, episodes) {
        runCatching { firstSeasonFocusRequester.requestFocus() }
    }

    Box(
        modifier = modifier
            .background(Brush.verticalGradient(0f to Color(0xFB020204), 0.55f to Color(0xFA050509), 1f to Color(0xF9070610)))
            .padding(horizontal = 52.dp, vertical = 34.dp)
    ) {
        // Closes the picker through onDismiss, which only clears the flag in CatalogDetailScreen.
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
            Text("Temporadas", color = AppPurpleBorder, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(18.dp))
            // focusGroup keeps the chips a single group for traversal, while each chip names its
            // neighbours explicitly.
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
                                if (index > 0) seasonFocusRequesters.getOrNull(index - 1)?.let { left = it }
                                if (index < seasons.lastIndex) seasonFocusRequesters.getOrNull(index + 1)?.let { right = it }
                                if (visibleEpisodes.isNotEmpty()) down = firstEpisodeFocusRequester
                            }
                            .onFocusChanged { focused = it.isFocused },
                        shape = RoundedCornerShape(22.dp),
                        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused || selected) AppPurpleBorder else AppBorder)
                    ) {
                        Text(season.toString(), color = Color.White, fontSize = 18.sp, fontWeight = if (selected) FontWeight.Black else FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(26.dp))
            Text("Episódios (${visibleEpisodes.size})", color = AppPurpleBorder, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(18.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(34.dp))
                    .background(Color(0xE8020710))
                    .border(2.dp, AppBorder, RoundedCornerShape(34.dp))
                    .padding(horizontal = 22.dp, vertical = 18.dp)
            ) {
                // The branches are checked in order. Nothing visible while loading shows the
                // loading text; nothing visible after loading shows the not-found text. Because
                // the visible list falls back to every clean episode, it is empty only when no
                // entry without "series:" exists.
                when {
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
                        // Card 0 also takes firstEpisodeFocusRequester, so Down from a chip lands
                        // there. getOrNull gives no left target for the first card and no right
                        // target for the last. Up on any card returns to the selected season's
                        // chip.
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

// One episode tile: focus handling, D-pad navigation to the given neighbours, click to play,
// optional watch progress (shown from one minute on) and the episode title.
@Composable private fun EpisodeCard(episode:PlaylistItem,watchedPosition:Long,watchedDuration:Long,onPlay:(PlaylistItem)->Unit,index:Int,focusRequester:FocusRequester?=null,itemFocusRequester:FocusRequester?=null,leftFocusRequester:FocusRequester?=null,rightFocusRequester:FocusRequester?=null,upFocusRequester:FocusRequester?=null,downFocusRequester:FocusRequester?=null){var focused by remember(episode.url){mutableStateOf(false)};Column(Modifier.let{modifier->if(focusRequester!=null)modifier.focusRequester(focusRequester) else modifier}.let{modifier->if(itemFocusRequester!=null)modifier.focusRequester(itemFocusRequester) else modifier}.width(520.dp).height(470.dp).clip(RoundedCornerShape(30.dp)).background(Color.Transparent).border(if(focused)7.dp else 1.dp,if(focused)AppPurpleBorder else AppBorder,RoundedCornerShape(30.dp)).focusProperties{if(upFocusRequester!=null)up=upFocusRequester;if(downFocusRequester!=null)down=downFocusRequester;if(leftFocusRequester!=null)left=leftFocusRequester;if(rightFocusRequester!=null)right=rightFocusRequester}.onPreviewKeyEvent{e->if(e.type!=KeyEventType.KeyDown)return@onPreviewKeyEvent false;when(e.key){Key.DirectionUp->{runCatching{upFocusRequester?.requestFocus()};upFocusRequester!=null};Key.DirectionDown->{runCatching{downFocusRequester?.requestFocus()}; true};Key.DirectionLeft->{runCatching{leftFocusRequester?.requestFocus()}; true};Key.DirectionRight->{runCatching{rightFocusRequester?.requestFocus()}; true};else->false}}.onFocusChanged{focused=it.isFocused}.focusable().clickable{onPlay(episode)}.padding(horizontal=14.dp,vertical=10.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){Box(Modifier.fillMaxWidth().height(296.dp).clip(RoundedCornerShape(28.dp)).border(3.dp,Color(if(focused)0xFFFFD54A else 0x9938BDF8),RoundedCornerShape(28.dp)).background(Color(0xFF121722)),contentAlignment=Alignment.Center){val logo=episode.logo;if(logo.isNullOrBlank())Text("▶",color=Color.White,fontSize=42.sp) else AsyncImage(logo,episode.name,Modifier.fillMaxSize(),contentScale=ContentScale.Crop)};if(watchedPosition>=60000)ProgressStrip(watchedPosition,watchedDuration,Modifier.padding(top=8.dp));Spacer(Modifier.height(10.dp));Text(episodeLabel(episode.name),Modifier.background(Color(0xDD050811),RoundedCornerShape(99.dp)).padding(horizontal=16.dp,vertical=8.dp),color=Color.White,fontSize=25.sp,fontWeight=FontWeight.Bold);Spacer(Modifier.height(8.dp));Text(episode.name,Modifier.fillMaxWidth().height(64.dp).padding(end=6.dp),color=Color.White,fontSize=26.sp,lineHeight=31.sp,fontWeight=FontWeight.Bold,overflow=TextOverflow.Ellipsis,maxLines=2)}}

/**
 * The bar ratio is position over duration clamped to 0..1, so 30 of 60 minutes fills half. The
 * label counts whole minutes, at least 1: 90,000 ms shows "1min" and 150,000 ms shows "2min".
 * EpisodeCard draws the strip only from 60,000 ms on.
 */
@Composable
private fun ProgressStrip(positionMs: Long, durationMs: Long, modifier: Modifier = Modifier) {
    // Without a known duration a small placeholder fill is shown.
    val progress = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0.18f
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
        // A full-width yellow track sits under a red fill whose width fraction is the computed
        // progress.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .height(22.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFFD54A))
        )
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

/**
 * For a series, every item whose normalized series name equals this one's, ordered by season,
 * episode and name; the item itself is included when it is in the list. For a movie, the items of
 * the same group in list order. Either way an empty match gives listOf(item).
 */
private fun relatedEpisodes(item: PlaylistItem, items: List<PlaylistItem>): List<PlaylistItem> =
    if (item.type == ContentType.SERIES) {
        val titleKey = seriesTitleKey(item)
        items.filter { seriesTitleKey(it) == titleKey }
            .sortedWith(compareBy<PlaylistItem>({ seasonOf(it.name) }, { episodeNumber(it.name) }, { it.name }))
            .ifEmpty { listOf(item) }
    } else {
        items.filter { it.group == item.group }.ifEmpty { listOf(item) }
    }

/**
 * Names "S02E01", "S01E03" and "S02E05" give [1, 2]. A name without a tag counts as season 1, and
 * an empty list gives [1].
 */
private fun seasonsFor(episodes: List<PlaylistItem>): List<Int> =
    episodes.map { seasonOf(it.name) }.distinct().sorted().ifEmpty { listOf(1) }

/**
 * Every season lookup on this screen goes through this name, so grouping, filtering and labels all
 * follow seasonNumber's rules.
 */
internal fun seasonOf(name: String): Int = seasonNumber(name)

// Episode tags such as "S02E10" or "s2 ep10": group 1 is the season, group 2 the episode.
private val episodeTagRegex = Regex("""\bS(\d{1,3})\s*(?:E|EP)(\d{1,3})\b""", RegexOption.IGNORE_CASE)

// Season words such as "Temporada 2" or "Season 2", with optional brackets around them.
private val seasonWordRegex = Regex("""[(\[]?\b(?:Temporada|Season)\s*(\d{1,3})\b[)\]]?""", RegexOption.IGNORE_CASE)

// Episode words such as "Episódio 3", "Episode 3" or "Ep 3".
private val episodeWordRegex = Regex("""\b(?:Epis[oó]dio|Episode|Ep\.?)\s*(\d{1,3})\b""", RegexOption.IGNORE_CASE)

/**
 * Season from the episode tag ("S02E10" gives 2), else from a season word ("Temporada 2" gives
 * 2); a name with neither gives 1.
 */
internal fun seasonNumber(name: String): Int =
    episodeTagRegex.find(name)?.groupValues?.get(1)?.toIntOrNull()
        ?: seasonWordRegex.find(name)?.groupValues?.get(1)?.toIntOrNull()
        ?: 1

/**
 * Episode from the episode tag ("s2 ep10" gives 10), else from an episode word ("Episódio 3"
 * gives 3); a name with neither gives 1.
 */
internal fun episodeNumber(name: String): Int =
    episodeTagRegex.find(name)?.groupValues?.get(2)?.toIntOrNull()
        ?: episodeWordRegex.find(name)?.groupValues?.get(1)?.toIntOrNull()
        ?: 1

/**
 * The series name without the episode tag and what follows it, and without season words:
 * "Dark S01E02 - Segredos" and "Dark Temporada 2" both give "Dark". A name that starts with its
 * tag gives "".
 */
internal fun displaySeriesName(name: String): String {
    // Everything from the start of the tag on is cut off. Season words are then replaced by a
    // space, whitespace runs collapse, and separator characters are trimmed from both ends. "Lost
    // - S02E05" keeps "Lost - ", which trims to "Lost".
    val beforeTag = episodeTagRegex.find(name)?.let { name.substring(0, it.range.first) } ?: name
    return beforeTag
        .replace(seasonWordRegex, " ")
        .replace(Regex("""\s+"""), " ")
        .trim(' ', '-', '–', ':', '|', '_')
}

/** The same as displaySeriesName(this), in the extension form that OpenSubtitlesClient calls. */
@JvmName("displaySeriesNameOf") internal fun String.displaySeriesName(): String = displaySeriesName(this)

/**
 * Key shared by a series and its episodes: the normalized series name, so "Dark" and
 * "Dark S01E02 - Segredos" both give "dark".
 */
internal fun seriesTitleKey(item: PlaylistItem): String = displaySeriesName(item.name).normalizeCatalogKey()

/**
 * The season is parsed to an integer, but the episode digits are kept as written in the tag.
 * "S02E05" gives "S2.E05". Without a tag the episode comes from episodeNumber, so "Temporada 2
 * Episódio 3" gives "S2.E3" and a plain name gives "S1.E1".
 */
private fun episodeLabel(name: String): String {
    val season = seasonOf(name)
    val episode = Regex("""\bS\d{1,3}\s*(?:E|EP)(\d{1,3})\b""", RegexOption.IGNORE_CASE)
        .find(name)?.groupValues?.getOrNull(1)
        ?: episodeNumber(name).toString()
    return "S$season.E$episode"
}

/**
 * The count is passed in from seasons.size, which is always at least 1.
 */
private fun detailKind(item: PlaylistItem, seasonCount: Int): String =
    if (item.type == ContentType.SERIES) "$seasonCount temporada(s)" else "Filme"

/**
 * True when any text field is not blank or either image URL is set. A series load with no usable
 * fields keeps the local details.
 */
private fun CatalogDetails.hasContent(): Boolean = overview.isNotBlank() || year.isNotBlank() ||
    rating.isNotBlank() || genre.isNotBlank() || director.isNotBlank() ||
    backdropUrl != null || posterUrl != null

/**
 * Maps only description, rating, group and logo. Year, director and backdrop are not set here, and
 * only remote data fills them.
 */
private fun localCatalogDetails(item: PlaylistItem) = CatalogDetails(
    overview = item.description,
    rating = item.rating,
    genre = item.group,
    posterUrl = item.logo
)

/**
 * Each field takes the remote value when it is non-blank or non-null, else keeps the local one. A
 * null remote, as after a timeout, returns local as is.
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

// Catalog detail helpers: fetching series info, reading remote JSON and text, and parsing
// episode entries into playlist items.

private val catalogJson = Json {
    // Unknown keys are ignored, lenient mode accepts non-strict JSON, and special floating-point
    // values such as NaN are allowed, since panel responses vary in shape.
    ignoreUnknownKeys = true
    isLenient = true
    allowSpecialFloatingPointValues = true
}

/**
 * Entries whose URL is not an encoded "series:" reference get an empty load. The stored id is
 * tried first. If it returns no episodes, the full series list is searched by id or normalized
 * name, and a different id found there is tried once. Any exception, from network or parsing,
 * yields an empty SeriesInfoLoad, so the screen keeps its local details and episodes.
 */
private suspend fun fetchSeriesInfo(item: PlaylistItem): SeriesInfoLoad {
    return withContext(Dispatchers.IO) {
        val parts = seriesParts(item.url) ?: return@withContext SeriesInfoLoad()
        runCatching {
            val firstLoad = loadSeriesInfo(parts, parts.id, item)
            if (firstLoad.episodes.isNotEmpty()) return@runCatching firstLoad

            val realSeriesId = findSeriesIdByName(parts, item)
            if (realSeriesId != null && realSeriesId != parts.id) {
                val retryLoad = loadSeriesInfo(parts, realSeriesId, item)
                if (retryLoad.episodes.isNotEmpty()) retryLoad else firstLoad
            } else {
                firstLoad
            }
        }.getOrDefault(SeriesInfoLoad())
    }
}

/**
 * Each query value is URL-encoded. The info object is used when present, otherwise the root itself
 * is read for details. Each episode becomes a playable PlaylistItem with a name carrying an SxxEyy
 * tag, so the name-based helpers can sort and group it later.
 */
private fun loadSeriesInfo(parts: SeriesParts, seriesId: String, item: PlaylistItem): SeriesInfoLoad {
    val url = "${parts.base}/player_api.php?username=${encodeUrl(parts.username)}&password=${encodeUrl(parts.password)}&action=get_series_info&series_id=${encodeUrl(seriesId)}"
    val root = JSONObject(readCatalogText(url))
    val info = root.optJSONObject("info") ?: root
    // Takes a plain string first. When the field is an array, its first usable entry is used
    // instead.
    val backdropPath = info.optCleanString("backdrop_path")
        ?: info.optFirstString("backdrop_path")
        ?: info.optFirstString("backdrop")
    // Fields missing from the response fall back to playlist values, and the year takes the first
    // four characters of a release date, so "2019-05-01" gives "2019". Both image URLs pass
    // through proxyCatalogImage.
    val details = CatalogDetails(
        overview = info.descriptionCandidateJson().ifBlank { item.description },
        year = info.optCleanString("releaseDate")?.take(4) ?: info.optCleanString("release_date")?.take(4) ?: info.optCleanString("releasedate")?.take(4) ?: info.optCleanString("year").orEmpty(),
        rating = info.optCleanString("rating") ?: info.optCleanString("rating_5based") ?: item.rating,
        genre = info.optCleanString("genre") ?: item.group,
        director = info.optCleanString("director").orEmpty(),
        backdropUrl = proxyCatalogImage(backdropPath),
        posterUrl = proxyCatalogImage(info.optCleanString("cover") ?: info.optCleanString("movie_image") ?: item.logo)
    )
    val episodes = mutableListOf<PlaylistItem>()
    groupedSeriesEpisodes(root.opt("episodes")).forEach { (seasonNumber, seasonEpisodes) ->
        seasonEpisodes.forEachIndexed { index, episode ->
            val episodeId = episode.optCleanString("id") ?: episode.optCleanString("stream_id") ?: return@forEachIndexed
            val episodeInfo = episode.optJSONObject("info")
            val extension = episode.optCleanString("container_extension") ?: "mp4"
            val rawTitle = episode.optCleanString("title")
            // episode_num wins. Otherwise a number from the title is used, but only when above 1,
            // because episodeNumber returns 1 when nothing matches. Otherwise the position counts,
            // so an untitled third entry becomes 3.
            val episodeNumber = episode.optCleanString("episode_num")?.toIntOrNull()
                ?: episodeNumber(rawTitle.orEmpty())?.takeIf { it > 1 }
                ?: index + 1
            // Both numbers are padded to two digits; season 1, episode 3 gives "S01E03".
            val label = "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
            val hasEpisodeTag = rawTitle?.contains(Regex("\\bS\\d{1,3}\\s*(?:E|EP)\\d{1,3}\\b", RegexOption.IGNORE_CASE)) == true
            // A raw title that already has a tag is kept as is. Otherwise the name becomes
            // "<series> S01E03 - <title>", or "<series> S01E03 - Episódio 3" when there is no
            // title.
            val title = if (hasEpisodeTag) {
                rawTitle.orEmpty()
            } else {
                "${displaySeriesName(item.name)} $label - ${rawTitle ?: "Episódio $episodeNumber"}"
            }
            episodes.add(
                PlaylistItem(
                    name = title,
                    url = "${parts.base}/series/${parts.username}/${parts.password}/$episodeId.$extension",
                    logo = proxyCatalogImage(episodeInfo?.let { it.optCleanString("movie_image") ?: it.optCleanString("cover") } ?: details.posterUrl ?: item.logo),
                    group = item.group,
                    type = ContentType.SERIES,
                    rating = episodeInfo?.let { it.optCleanString("rating") } ?: details.rating.ifBlank { item.rating },
                    addedAt = episode.addedCandidateJson().ifBlank { episodeInfo?.let { it.addedCandidateJson() }.orEmpty() },
                    description = episodeInfo?.let { it.descriptionCandidateJson() }.orEmpty()
                )
            )
        }
    }
    // Order by season, then episode number, then name.
    return SeriesInfoLoad(
        details,
        episodes.sortedWith(
            compareBy<PlaylistItem>(
                { Regex("\\bS(\\d{1,3})", RegexOption.IGNORE_CASE).find(it.name)?.groupValues?.get(1)?.toIntOrNull() },
                { episodeNumber(it.name) },
                { it.name }
            )
        )
    )
}

/**
 * Downloads the whole series list and takes the first entry whose series_id or stream_id equals
 * the stored id, or whose normalized name equals the item's. "Dark S01E02" and an entry named
 * "Dark" both normalize to "dark". The match returns its series_id, else its stream_id.
 */
private fun findSeriesIdByName(parts: SeriesParts, item: PlaylistItem): String? {
    val seriesUrl = "${parts.base}/player_api.php?username=${encodeUrl(parts.username)}&password=${encodeUrl(parts.password)}&action=get_series"
    val targetName = item.name.let(::displaySeriesName).let(String::normalizeCatalogKey)
    return readCatalogArray(seriesUrl).firstOrNull { series ->
        series.string("series_id") == parts.id ||
            series.string("stream_id") == parts.id ||
            series.string("name")?.let(String::normalizeCatalogKey) == targetName
    }?.let { it.string("series_id") ?: it.string("stream_id") }
}

/**
 * Expects "series:" followed by four URL-decoded fields joined by "|": base, username, password
 * and id. Fields past the fourth are ignored. A missing prefix or fewer than four fields gives
 * null.
 */
private fun seriesParts(url: String): SeriesParts? {
    if (!url.startsWith("series:")) return null
    val encodedParts = url.removePrefix("series:")
    // A value that starts with "//" after the prefix is not this encoded form and gives null.
    if (encodedParts.startsWith("//")) return null
    val parts = encodedParts.split("|")
    if (parts.size < 4) return null
    return SeriesParts(decodeUrl(parts[0]), decodeUrl(parts[1]), decodeUrl(parts[2]), decodeUrl(parts[3]))
}

/**
 * The element must be an object; jsonObject throws for any other JSON element.
 */
private fun readCatalogJson(url: String): JsonObject = readCatalogElement(url).jsonObject

/**
 * Allows 12 s to connect and 30 s per read. use closes the reader, and finally disconnects even
 * when reading throws. Exceptions propagate to the runCatching in fetchSeriesInfo.
 */
private fun readCatalogText(url: String): String {
    val connection = AppNetwork.openConnection(url)
    connection.connectTimeout = 12000
    connection.readTimeout = 30000
    return try {
        connection.inputStream.bufferedReader().use(BufferedReader::readText)
    } finally {
        connection.disconnect()
    }
}

/**
 * A body that is not an array gives an empty list, and array elements that are not objects are
 * dropped.
 */
private fun readCatalogArray(url: String): List<JsonObject> = readCatalogElement(url).jsonArrayOrNull()
    ?.mapNotNull { it.jsonObjectOrNull() }
    .orEmpty()

/**
 * Same timeouts and cleanup as readCatalogText, with the body parsed by the lenient catalogJson.
 */
private fun readCatalogElement(url: String): JsonElement {
    val connection = AppNetwork.openConnection(url)
    connection.connectTimeout = 12000
    connection.readTimeout = 30000
    return try {
        catalogJson.parseToJsonElement(connection.inputStream.bufferedReader().use(BufferedReader::readText))
    } finally {
        connection.disconnect()
    }
}

/**
 * runCatching turns the exception from a failed cast into null.
 */
private fun JsonElement.jsonObjectOrNull(): JsonObject? = runCatching { jsonObject }.getOrNull()

private fun JsonElement.jsonArrayOrNull(): JsonArray? = runCatching { jsonArray }.getOrNull()

/**
 * Blank values and the literal text "null" count as absent.
 */
private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }

/**
 * Keys are tried in list order, and the first usable value wins.
 */
private fun JsonObject.addedCandidate(): String =
    listOf("added", "last_modified", "last_updated", "updated", "modified")
        .firstNotNullOfOrNull { string(it) }
        .orEmpty()

/**
 * Keys are tried in list order, so plot beats description when both are present.
 */
private fun JsonObject.descriptionCandidate(): String =
    listOf("plot", "description", "overview", "sinopse", "short_description")
        .firstNotNullOfOrNull { string(it) }
        .orEmpty()

/**
 * A missing key or a JSON null gives null. The value is trimmed, so " 2019 " gives "2019". Blank,
 * "null" and "[]" give null, as do values starting with { or [, which optString returns for nested
 * objects and arrays.
 */
private fun JSONObject.optCleanString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = optString(key, "").trim()
    if (value.isBlank() || value == "null" || value == "[]" || value.startsWith("{") || value.startsWith("[")) return null
    return value
}

/**
 * Returns the first trimmed array entry that is not blank or "null". The key gives null when it
 * does not hold an array.
 */
private fun JSONObject.optFirstString(key: String): String? {
    val array = optJSONArray(key) ?: return null
    return (0 until array.length())
        .asSequence()
        .mapNotNull { index -> array.optString(index, "").trim().takeIf { it.isNotBlank() && it != "null" } }
        .firstOrNull()
}

/**
 * Elements that are not objects are skipped.
 */
private fun JSONArray.jsonObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Keys sort numerically and non-numeric keys go last, so "10", "2" and "a" come out as "2", "10",
 * "a". The sort is stable, so non-numeric keys keep their iteration order.
 */
private fun JSONObject.valuesAsJsonObjects(): List<JSONObject> =
    keys().asSequence()
        .toList()
        .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        .mapNotNull { optJSONObject(it) }

/**
 * && binds tighter than ||, so an id or stream_id alone is enough. Otherwise a title and a
 * container extension are both required.
 */
private fun JSONObject.isEpisodeObject(): Boolean {
    return optCleanString("id") != null ||
        optCleanString("stream_id") != null ||
        optCleanString("title") != null && optCleanString("container_extension") != null
}

/**
 * Positive season or season_num fields come first, then the season read from the title.
 * seasonNumber gives 1 when the title has no tag, so defaultSeason is reached only when the title
 * parses to 0, as with "S00E01".
 */
private fun JSONObject.seasonFromEpisode(defaultSeason: Int = 1): Int {
    return optCleanString("season")?.toIntOrNull()?.takeIf { it > 0 }
        ?: optCleanString("season_num")?.toIntOrNull()?.takeIf { it > 0 }
        ?: seasonNumber(optCleanString("title").orEmpty()).takeIf { it > 0 }
        ?: defaultSeason
}

/**
 * Groups come out in ascending season order, and each group keeps its input order.
 */
private fun List<JSONObject>.groupBySeason(defaultSeason: Int = 1): List<Pair<Int, List<JSONObject>>> {
    return groupBy { it.seasonFromEpisode(defaultSeason) }
        .toSortedMap()
        .map { (season, episodes) -> season to episodes }
}

// Accepts either a flat episode array or an object keyed by season (or holding episodes directly).
private fun groupedSeriesEpisodes(value: Any?): List<Pair<Int, List<JSONObject>>> {
    // Handles three shapes: a flat array of episodes; an object whose values are episodes
    // themselves; and an object keyed by season whose values are arrays or objects of episodes.
    // Anything else gives an empty list.
    return when (value) {
        is JSONArray -> value.jsonObjects().groupBySeason()
        is JSONObject -> {
            val keys = value.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            val directEpisodes = keys.mapNotNull { value.optJSONObject(it) }.filter { it.isEpisodeObject() }
            // Values that are episodes, typically keyed by index, are grouped by each episode's
            // own season.
            if (directEpisodes.isNotEmpty()) {
                return directEpisodes.groupBySeason()
            }
            // Keys whose value is neither an array nor an object, or whose list is empty, are
            // dropped. Two keys that resolve to the same season stay separate pairs.
            keys.mapNotNull { season ->
                val list = value.optJSONArray(season)?.jsonObjects()
                    ?: value.optJSONObject(season)?.valuesAsJsonObjects()
                    ?: return@mapNotNull null
                if (list.isEmpty()) return@mapNotNull null
                // A positive numeric key wins, so "2" gives season 2. Otherwise the first episode
                // with a season or season_num field decides, or its title when that gives a season
                // above 1. The last fallback is 1.
                val detectedSeason = season.toIntOrNull()?.takeIf { it > 0 }
                    ?: list.firstNotNullOfOrNull { episode ->
                        episode.optCleanString("season")?.toIntOrNull()
                            ?: episode.optCleanString("season_num")?.toIntOrNull()
                            ?: seasonNumber(episode.optCleanString("title").orEmpty()).takeIf { it > 1 }
                    }
                    ?: 1
                detectedSeason to list
            }
        }
        else -> emptyList()
    }
}

/**
 * Keys are tried in list order on org.json objects, with optCleanString deciding which values are
 * usable.
 */
private fun JSONObject.addedCandidateJson(): String =
    listOf("added", "last_modified", "last_updated", "updated", "modified")
        .firstNotNullOfOrNull { optCleanString(it) }
        .orEmpty()

/**
 * Same key order as descriptionCandidate, read through optCleanString. An object with both plot
 * and description yields plot.
 */
private fun JSONObject.descriptionCandidateJson(): String =
    listOf("plot", "description", "overview", "sinopse", "short_description")
        .firstNotNullOfOrNull { optCleanString(it) }
        .orEmpty()

/**
 * Only the first array element is read. Blank and "null" count as absent.
 */
private fun JsonObject.arrayFirstString(key: String): String? {
    return this[key]?.jsonArrayOrNull()?.firstOrNull()?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Form encoding in UTF-8, so a space becomes "+".
 */
private fun encodeUrl(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Form decoding, so a "+" in a field turns into a space, and a literal plus must arrive as %2B.
 */
private fun decodeUrl(value: String): String = URLDecoder.decode(value, "UTF-8")

/**
 * Null or blank gives null. URLs already under the panel base are returned unchanged. Any other
 * URL is encoded into the panel's image endpoint, and the trailing slash is trimmed from the base
 * so the path never starts with a double slash.
 */
private fun proxyCatalogImage(url: String?): String? {
    if (url.isNullOrBlank()) return null
    if (url.startsWith(BuildConfig.PANEL_BASE_URL)) return url
    return BuildConfig.PANEL_BASE_URL.trimEnd('/') + "/api/image?url=" + encodeUrl(url)
}

/**
 * Lower-cases the text, turns every run of characters outside ASCII letters, digits and the listed
 * accented letters into one space, then trims. "La Casa de Papel (2017)" gives "la casa de papel
 * 2017".
 */
private fun String.normalizeCatalogKey(): String = lowercase()
    .replace(Regex("[^a-z0-9áàâãéêíóôõúçñ]+"), " ")
    .replace(Regex("\\s+"), " ")
    .trim()

/**
 * The defaults make an empty details object and no episodes, the result returned for non-series
 * URLs and failed loads.
 */
private data class SeriesInfoLoad(
    val details: CatalogDetails = CatalogDetails(),
    val episodes: List<PlaylistItem> = emptyList(),
)

/**
 * Holds the decoded fields of an encoded "series:" URL. base prefixes both the API requests and
 * the episode stream URLs.
 */
private data class SeriesParts(
    val base: String,
    val username: String,
    val password: String,
    val id: String,
)
