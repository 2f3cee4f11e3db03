/*
 * Shows one content type as a category column with counts, the chosen category's items as a
 * channel list (live) or poster grid, and, for live channels, a short programme guide. Categories
 * come from grouping items by ItemCategoryName minus hidden ones, with "Favoritos" and "Recentes"
 * rows first when non-empty. Locks combine the caller's set with stored locks and a PIN-driven
 * session list. Any change made here bumps localVersion so the remembered preference reads run
 * again. A keyed effect restores scroll and focus to a returning item, and FocusCard sends OK
 * presses through FavoritePressGuard.
 */
package com.zenvivex.app.ui

import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvivex.app.data.AppNetwork
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Private, so only code in this file creates or reads these rows.
 */
private data class CategoryRow(val name: String, val count: Int)

/**
 * File-private. time is held as plain text rather than a time type.
 */
private data class EpgRow(val time: String, val title: String)

/**
 * The parts of a live stream URL needed to build a player_api request. base is the protocol plus
 * authority with no trailing slash.
 */
private data class XtreamLiveParts(
    val base: String,
    val username: String,
    val password: String,
    val streamId: String,
)

/**
 * itemsFor checks these two names before the real groups, and the category column shows them
 * without a long-press menu.
 */
private const val FAVORITES_CATEGORY = "Favoritos"
private const val RECENT_CATEGORY = "Recentes"

/** Lista do catálogo: categorias com contagem à esquerda, canais ou pôsteres ao lado. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlaylistScreen(
    type: ContentType,
    items: List<PlaylistItem>,
    userDataVersion: Int,
    lockedCategories: Set<String>,
    parentPin: String,
    selectedItem: PlaylistItem?,
    liveReturnFocusTick: Int,
    liveReturnFocusUrl: String?,
    catalogReturnFocusTick: Int,
    catalogReturnFocusUrl: String?,
    catalogReturnFocusCategory: String?,
    onBack: () -> Unit,
    onOpenItem: (PlaylistItem) -> Unit,
    onSelect: (PlaylistItem) -> Unit,
) {
    val context = LocalContext.current
    val scale = rememberTvScale()
    // Chooses the list or the grid, the guide panel, and which store favourites and recents are
    // read from.
    val isLive = type == ContentType.LIVE
    // Bumped after a change made here (favourite, lock, hide) so the preferences are read again.
    var localVersion by remember { mutableStateOf(0) }
    // Keyed on type, so switching between live, movies and series starts with no selection;
    // saveable so the choice outlives recreation of this screen's state.
    var selectedCategory by rememberSaveable(type) { mutableStateOf<String?>(null) }
    // Categories opened by PIN for this screen. They stay open until this state is discarded or
    // the category is locked again from the menu.
    var sessionUnlocked by rememberSaveable(type) { mutableStateOf(listOf<String>()) }
    // A non-null value shows the PIN overlay for that category. pinUnlockForever decides whether a
    // correct PIN also clears the stored lock.
    var pinCategory by remember { mutableStateOf<String?>(null) }
    var pinUnlockForever by remember { mutableStateOf(false) }
    var pinText by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }
    var pinFocused by remember { mutableStateOf(false) }
    // A non-null value shows the long-press menu for that category.
    var menuCategory by remember { mutableStateOf<String?>(null) }
    // focusedChannel feeds the guide panel, and focusUrl names the single card that receives
    // itemFocus.
    var focusedChannel by remember { mutableStateOf<PlaylistItem?>(null) }
    var focusUrl by remember { mutableStateOf<String?>(null) }
    // categoryFocus attaches to the current category row, and itemFocus to at most one card, so a
    // requestFocus call can target them directly.
    val categoryFocus = remember { FocusRequester() }
    val itemFocus = remember { FocusRequester() }
    val pinFocus = remember { FocusRequester() }
    val menuFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()

    // Re-read when the type changes or a change here bumps localVersion.
    val hidden = remember(type, localVersion) { AppPreferences.hiddenCategories(context, type) }
    // The caller's set is re-read against the stored locks, so a lock changed here shows at once.
    val locked = remember(lockedCategories, localVersion) {
        // Evaluated left to right, so stored locks are added last and win. Example: caller {A, B}
        // minus unlocked {B} plus stored {C} gives {A, C}.
        lockedCategories - AppPreferences.unlockedAdultCategories(context, type) + AppPreferences.lockedCategories(context, type)
    }
    // Example: with A in locked, a correct PIN adds A to sessionUnlocked, and isLocked(A) turns
    // false for the rest of the session.
    fun isLocked(category: String) = category in locked && category !in sessionUnlocked
    // groupBy keeps first-seen order, so the category column follows playlist order once hidden
    // groups are removed.
    val grouped = remember(items, hidden) {
        items.filter { ItemCategoryName(it) !in hidden }.groupBy(ItemCategoryName)
    }
    // Live favourites come from the stored URL set, deduplicated by URL so a channel listed in two
    // groups appears once. The trailing filterNot runs outside remember, so session unlocks take
    // effect immediately.
    val favorites = remember(items, userDataVersion, localVersion) {
        if (isLive) AppPreferences.favoriteLiveUrls(context).let { favs -> items.filter { it.url in favs }.distinctBy { it.url } }
        else items.filter { MovieUserData.isFavorite(context, it) }
    }.filterNot { isLocked(ItemCategoryName(it)) }
    // Live recents follow the stored URL order, and URLs no longer in items are dropped;
    // associateBy keeps the last item for each URL.
    val recents = remember(items, userDataVersion, localVersion) {
        if (isLive) items.associateBy { it.url }.let { byUrl -> AppPreferences.recentLiveUrls(context).mapNotNull { byUrl[it] } }
        else items.filter { MovieUserData.isRecentlyWatched(context, it) }
    }.filterNot { isLocked(ItemCategoryName(it)) }
    // Keyed on the list's contents, so a recomposition that rebuilds an equal list does not
    // rebuild the set.
    val favoriteUrls = remember(favorites) { favorites.map { it.url }.toSet() }
    // Live channels get no watched badge, so their set is always empty.
    val watchedUrls = remember(recents) { if (isLive) emptySet() else recents.map { it.url }.toSet() }
    // Rebuilt on every composition. Virtual-row counts exclude locked items, while real group
    // counts include them.
    val categories = buildList {
        if (favorites.isNotEmpty()) add(CategoryRow(FAVORITES_CATEGORY, favorites.size))
        if (recents.isNotEmpty()) add(CategoryRow(RECENT_CATEGORY, recents.size))
        grouped.forEach { (name, list) -> add(CategoryRow(name, list.size)) }
    }
    // A null category yields no items, and an unknown name yields an empty list through orEmpty.
    fun itemsFor(category: String?): List<PlaylistItem> = when (category) {
        null -> emptyList()
        FAVORITES_CATEGORY -> favorites
        RECENT_CATEGORY -> recents
        else -> grouped[category].orEmpty()
    }
    // Keeps the saved selection while it is still listed, otherwise takes the first unlocked row.
    // Example: rows A (locked) and B with nothing saved give B. If every row is locked, the result
    // is null.
    val currentCategory = selectedCategory?.takeIf { name -> categories.any { it.name == name } }
        ?: categories.firstOrNull { !isLocked(it.name) }?.name
    // A selected category that has since been locked shows nothing until it is unlocked.
    val shownItems = if (currentCategory == null || isLocked(currentCategory)) emptyList() else itemsFor(currentCategory)

    // FavoritePressGuard is checked first, so an OK release that ended a long press opens nothing.
    // A live item is marked watched and localVersion bumped before onSelect, so Recentes is up to
    // date.
    fun open(item: PlaylistItem) {
        if (FavoritePressGuard.isOpenBlocked()) return
        if (item.type == ContentType.LIVE) {
            AppPreferences.markLiveWatched(context, item.url)
            localVersion++
            onSelect(item)
        } else {
            onOpenItem(item)
        }
    }
    // Reads the stored flag and writes its negation, then bumps localVersion so the star and the
    // Favoritos row refresh.
    fun toggleFavorite(item: PlaylistItem) {
        if (item.type == ContentType.LIVE) {
            AppPreferences.setLiveFavorite(context, item.url, !AppPreferences.isLiveFavorite(context, item.url))
        } else {
            MovieUserData.setFavorite(context, item, !MovieUserData.isFavorite(context, item))
        }
        localVersion++
    }
    // Clears the previous text and error each time, so one attempt never carries over to another
    // category.
    fun askPin(category: String, forever: Boolean) {
        pinCategory = category
        pinUnlockForever = forever
        pinText = ""
        pinError = null
    }
    // A wrong PIN shows an error and empties the field. A right PIN unlocks for the session,
    // clears the stored lock when pinUnlockForever is set, then selects the category and closes
    // the overlay.
    fun confirmPin() {
        val category = pinCategory ?: return
        if (pinText != parentPin) {
            pinError = "Senha incorreta."
            pinText = ""
            return
        }
        sessionUnlocked = sessionUnlocked + category
        if (pinUnlockForever) {
            AppPreferences.setCategoryLocked(context, type, category, false)
            localVersion++
        }
        selectedCategory = category
        pinCategory = null
    }

    // Back closes the PIN overlay, then the menu, and only leaves the screen when neither is open.
    BackHandler {
        when {
            pinCategory != null -> pinCategory = null
            menuCategory != null -> menuCategory = null
            else -> onBack()
        }
    }

    // Each tick change (and each return to this screen) focuses the item named by the return url.
    LaunchedEffect(type, liveReturnFocusTick, catalogReturnFocusTick) {
        // Live uses the explicit return URL, then the last stored live URL (blank counts as none).
        // Catalog uses the return URL, then the selected item's URL.
        val url = if (isLive) liveReturnFocusUrl ?: AppPreferences.lastLiveUrl(context).ifBlank { null }
        else catalogReturnFocusUrl ?: selectedItem?.url
        // target is null when the URL is not among the current items.
        val target = url?.let { u -> items.firstOrNull { it.url == u } }
        // Catalog returns prefer the category stored by CatalogItemAction over the item's own
        // group.
        val category = if (isLive) target?.let(ItemCategoryName)
        else catalogReturnFocusCategory ?: target?.let(ItemCategoryName)
        // The chosen category is kept when it already lists the item (e.g. Favoritos or Recentes).
        var shown = currentCategory
        // Switches only to a real, visible, unlocked group. Example: returning to a channel that
        // is also in the shown Favoritos keeps Favoritos, because itemsFor(shown) already lists
        // it.
        if (category != null && category in grouped && !isLocked(category) &&
            (target == null || itemsFor(shown).none { it.url == target.url })
        ) {
            shown = category
            selectedCategory = category
        }
        // The index within the list about to be shown, or -1 when absent.
        val index = target?.let { t -> itemsFor(shown).indexOfFirst { it.url == t.url } } ?: -1
        // Set only when the item is found, which attaches itemFocus to that one card.
        focusUrl = target?.url?.takeIf { index >= 0 }
        if (index >= 0) {
            // Scrolling first makes the lazy list compose the target card; otherwise its requester
            // would not be attached yet.
            if (isLive) runCatching { listState.scrollToItem(index) } else runCatching { gridState.scrollToItem(index) }
        }
        // This pause lets the scroll and recomposition attach itemFocus before focus is requested.
        delay(120)
        // With no target, or if item focus fails, focus falls back to the current category row.
        if (index < 0 || runCatching { itemFocus.requestFocus() }.isFailure) {
            runCatching { categoryFocus.requestFocus() }
        }
    }

    // Live channels: the focused channel, else the return one, else the first of the category.
    val epgItem = if (!isLive) null else focusedChannel?.takeIf { it in shownItems }
        ?: shownItems.firstOrNull { it.url == focusUrl } ?: shownItems.firstOrNull()
    // Keyed on the channel URL. Setting null first shows the loading text, and the 250ms delay
    // means fast D-pad moves cancel the pending load before any request is made.
    val epgRows by produceState<List<EpgRow>?>(null, epgItem?.url) {
        value = null
        val item = epgItem ?: return@produceState
        delay(250)
        // The IO dispatcher is used because loadShortEpg does blocking network reads.
        value = withContext(Dispatchers.IO) { loadShortEpg(item) }
    }

    Box(Modifier.fillMaxSize().background(AppBlack)) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp.tv(scale), vertical = 28.dp.tv(scale))
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = when (type) {
                        ContentType.LIVE -> "Canais ao vivo"
                        ContentType.MOVIE -> "Filmes"
                        ContentType.SERIES -> "Séries"
                    },
                    color = Color.White,
                    fontSize = 34.sp.tv(scale),
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.weight(1f))
                if (hidden.isNotEmpty()) {
                    // Shown only while something is hidden, and unhides every hidden category of
                    // this type at once.
                    PanelButton("Mostrar ocultas (${hidden.size})", scale) {
                        hidden.forEach { AppPreferences.setCategoryHidden(context, type, it, false) }
                        localVersion++
                    }
                }
            }
            Spacer(Modifier.height(18.dp.tv(scale)))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp.tv(scale))) {
                LazyColumn(
                    Modifier.width(330.dp.tv(scale)).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp.tv(scale)),
                ) {
                    itemsIndexed(categories) { _, row ->
                        val virtual = row.name == FAVORITES_CATEGORY || row.name == RECENT_CATEGORY
                        FocusCard(
                            modifier = Modifier.fillMaxWidth(),
                            focusRequester = if (row.name == currentCategory) categoryFocus else null,
                            selected = row.name == currentCategory,
                            scale = scale,
                            onOpen = {
                                if (isLocked(row.name)) askPin(row.name, forever = false) else selectedCategory = row.name
                            },
                            onLong = { if (!virtual) menuCategory = row.name },
                        ) {
                            Row(
                                Modifier.padding(horizontal = 16.dp.tv(scale), vertical = 12.dp.tv(scale)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(row.name, Modifier.weight(1f), color = Color.White, fontSize = 19.sp.tv(scale), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Uses isLocked, so session-unlocked rows lose the padlock.
                                if (isLocked(row.name)) Text("🔒", fontSize = 16.sp.tv(scale))
                                Spacer(Modifier.width(8.dp.tv(scale)))
                                Text("${row.count}", color = Color(0xFFB9C1CF), fontSize = 17.sp.tv(scale), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                Box(Modifier.weight(1f).fillMaxSize()) {
                    // The lock message is checked first, so it wins over the empty-list messages.
                    when {
                        currentCategory != null && isLocked(currentCategory) -> EmptyText("Conteúdo bloqueado. Pressione OK na categoria para digitar a senha.", scale)
                        items.isEmpty() -> EmptyText("Nenhum conteúdo disponível.", scale)
                        shownItems.isEmpty() -> EmptyText("Nenhum item nesta categoria.", scale)
                        isLive -> LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp.tv(scale)),
                        ) {
                            itemsIndexed(shownItems) { _, item ->
                                FocusCard(
                                    modifier = Modifier.fillMaxWidth(),
                                    focusRequester = if (item.url == focusUrl) itemFocus else null,
                                    selected = item.url == epgItem?.url,
                                    scale = scale,
                                    onFocused = { focusedChannel = item },
                                    onOpen = { open(item) },
                                    onLong = { toggleFavorite(item) },
                                ) {
                                    Row(
                                        Modifier.padding(horizontal = 14.dp.tv(scale), vertical = 10.dp.tv(scale)),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Logo(item.logo, Modifier.size(width = 84.dp.tv(scale), height = 52.dp.tv(scale)))
                                        Spacer(Modifier.width(14.dp.tv(scale)))
                                        Text(item.name, Modifier.weight(1f), color = Color.White, fontSize = 20.sp.tv(scale), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        if (item.url in favoriteUrls) Text("★", color = AppPurpleBorder, fontSize = 20.sp.tv(scale))
                                    }
                                }
                            }
                        }
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(178.dp.tv(scale)),
                            state = gridState,
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(14.dp.tv(scale)),
                            verticalArrangement = Arrangement.spacedBy(14.dp.tv(scale)),
                        ) {
                            itemsIndexed(shownItems) { _, item ->
                                FocusCard(
                                    modifier = Modifier.fillMaxWidth(),
                                    focusRequester = if (item.url == focusUrl) itemFocus else null,
                                    selected = false,
                                    scale = scale,
                                    onOpen = { open(item) },
                                    onLong = { toggleFavorite(item) },
                                ) {
                                    Column(Modifier.padding(8.dp.tv(scale))) {
                                        // Posters keep a 2:3 box regardless of the image's own
                                        // shape.
                                        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
                                            Logo(item.logo, Modifier.fillMaxSize(), ContentScale.Crop)
                                            Row(Modifier.align(Alignment.TopEnd).padding(6.dp.tv(scale))) {
                                                if (item.url in watchedUrls) MarkBadge("Assistido", scale)
                                                if (item.url in favoriteUrls) MarkBadge("★", scale)
                                            }
                                        }
                                        Spacer(Modifier.height(8.dp.tv(scale)))
                                        Text(item.name, color = Color.White, fontSize = 16.sp.tv(scale), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
                }
                // The guide panel appears only for live content with a channel to describe.
                if (isLive && epgItem != null) {
                    Column(
                        Modifier
                            .width(400.dp.tv(scale))
                            .fillMaxHeight()
                            .background(AppPanel, RoundedCornerShape(22.dp))
                            .border(1.dp, AppBorder, RoundedCornerShape(22.dp))
                            .padding(20.dp.tv(scale)),
                        verticalArrangement = Arrangement.spacedBy(10.dp.tv(scale)),
                    ) {
                        Logo(epgItem.logo, Modifier.fillMaxWidth().height(150.dp.tv(scale)))
                        Text("Programação", color = AppPurpleBorder, fontSize = 18.sp.tv(scale), fontWeight = FontWeight.Black)
                        val rows = epgRows
                        // null means still loading; an empty list means no listings were found or
                        // the fetch failed.
                        when {
                            rows == null -> Text("Carregando programação...", color = Color(0xFFB9C1CF), fontSize = 16.sp.tv(scale))
                            rows.isEmpty() -> Text("Sem programação disponível.", color = Color(0xFFB9C1CF), fontSize = 16.sp.tv(scale))
                            else -> rows.forEach { row ->
                                Column {
                                    Text(row.time, color = Color(0xFF62B7FF), fontSize = 15.sp.tv(scale), fontWeight = FontWeight.Bold)
                                    Text(row.title, color = Color.White, fontSize = 18.sp.tv(scale), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }

        // A local copy for the smart cast and a single value for the overlay.
        val pinFor = pinCategory
        if (pinFor != null) {
            // Keyed on the category, so reopening the overlay for another category focuses the
            // field again.
            LaunchedEffect(pinFor) {
                delay(120)
                runCatching { pinFocus.requestFocus() }
            }
            Overlay(scale) {
                Text("Categoria bloqueada", color = Color.White, fontSize = 26.sp.tv(scale), fontWeight = FontWeight.Black)
                Text("Digite a senha parental para abrir \"$pinFor\".", color = Color(0xFFD5DDF0), fontSize = 17.sp.tv(scale))
                LoginField(
                    value = pinText,
                    onValueChange = { pinText = it.filter(Char::isDigit).take(8); pinError = null },
                    label = "Senha",
                    isPassword = true,
                    modifier = Modifier.focusRequester(pinFocus).onFocusChanged { pinFocused = it.hasFocus },
                    focused = pinFocused,
                    scale = scale,
                )
                pinError?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 17.sp.tv(scale), fontWeight = FontWeight.Bold) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp.tv(scale))) {
                    PanelButton("Confirmar", scale) { confirmPin() }
                    PanelButton("Cancelar", scale) { pinCategory = null }
                }
            }
        }

        val menuFor = menuCategory
        if (menuFor != null) {
            LaunchedEffect(menuFor) {
                delay(120)
                runCatching { menuFocus.requestFocus() }
            }
            // Checks membership in locked rather than isLocked, so a session-unlocked category
            // still offers the permanent unlock.
            val lockedNow = menuFor in locked
            Overlay(scale) {
                Text(menuFor, color = Color.White, fontSize = 26.sp.tv(scale), fontWeight = FontWeight.Black)
                PanelButton("Ocultar categoria", scale, Modifier.focusRequester(menuFocus)) {
                    AppPreferences.setCategoryHidden(context, type, menuFor, true)
                    // Clears a hidden selection so currentCategory falls back to the first
                    // unlocked row.
                    if (selectedCategory == menuFor) selectedCategory = null
                    menuCategory = null
                    localVersion++
                }
                PanelButton(if (lockedNow) "Desbloquear categoria" else "Bloquear categoria", scale) {
                    // The menu closes before askPin, so only the PIN overlay is shown; unlocking
                    // for good always needs the PIN.
                    menuCategory = null
                    if (lockedNow) {
                        askPin(menuFor, forever = true)
                    } else {
                        AppPreferences.setCategoryLocked(context, type, menuFor, true)
                        // Removes any session unlock so the new lock applies at once.
                        sessionUnlocked = sessionUnlocked - menuFor
                        localVersion++
                    }
                }
                PanelButton("Cancelar", scale) { menuCategory = null }
            }
        }
    }
}

/**
 * Focusable card with the screens' focus look. OK pressed and released opens; OK held (key
 * repeats) marks a favourite once through FavoritePressGuard, and the release then opens nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FocusCard(
    modifier: Modifier,
    focusRequester: FocusRequester?,
    selected: Boolean,
    scale: Float,
    onFocused: () -> Unit = {},
    onOpen: () -> Unit,
    onLong: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Local focus flag that drives the gradient, the border and the onFocused callback.
    var focused by remember { mutableStateOf(false) }
    // Set only by a key-down seen here, so a stray release from another screen opens nothing.
    val okDown = remember { booleanArrayOf(false) }
    // The corner radius is scaled here, unlike the fixed radii used in this file's other panels.
    val shape = RoundedCornerShape(18.dp.tv(scale))
    Box(
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                if (event.key != Key.Enter && event.key != Key.NumPadEnter && event.key != Key.DirectionCenter) {
                    return@onPreviewKeyEvent false
                }
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // The first key-down marks this card. Later repeats while the key is held
                        // reach consumeLongPressOnce, which lets onLong run once per hold.
                        // Returning true keeps the click handling from reacting as well.
                        if (FavoritePressGuard.beginOkPress()) {
                            okDown[0] = true
                        } else if (okDown[0] && FavoritePressGuard.consumeLongPressOnce()) {
                            onLong()
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // Opens only if this card saw the key go down and endOkPress returns
                        // false. The flag is cleared either way.
                        val wasDown = okDown[0]
                        okDown[0] = false
                        if (!FavoritePressGuard.endOkPress() && wasDown) onOpen()
                        true
                    }
                    else -> false
                }
            }
            .clip(shape)
            .then(if (focused) Modifier.background(purpleSelectionBrush()) else Modifier.background(if (selected) AppGraphiteLight else AppPanel))
            .border(if (focused) 3.dp else 1.dp, if (focused) AppPurpleBorder else AppBorder, shape)
            .combinedClickable(onClick = onOpen, onLongClick = onLong),
        content = content,
    )
}

/**
 * A null or blank URL leaves an empty graphite box of the same size, so rows stay aligned.
 */
@Composable
private fun Logo(url: String?, modifier: Modifier, contentScale: ContentScale = ContentScale.Fit) {
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(AppGraphite), contentAlignment = Alignment.Center) {
        if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = contentScale)
        }
    }
}

@Composable
private fun MarkBadge(text: String, scale: Float) {
    // A small pill drawn over the poster's top-right corner for the watched and favourite marks.
    Text(
        text,
        Modifier.padding(start = 4.dp).background(Color(0xDD050B14), RoundedCornerShape(99.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = AppPurpleBorder,
        fontSize = 12.sp.tv(scale),
        fontWeight = FontWeight.Black,
    )
}

@Composable
private fun EmptyText(text: String, scale: Float) {
    // Padded message shown in the item pane when there is nothing to list.
    Text(text, Modifier.padding(24.dp.tv(scale)), color = Color(0xFFB9C1CF), fontSize = 20.sp.tv(scale), fontWeight = FontWeight.Bold)
}

@Composable
private fun PanelButton(text: String, scale: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .border(if (focused) 3.dp else 0.dp, if (focused) AppPurpleBorder else Color.Transparent, RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (focused) AppPurple else AppGraphite, contentColor = Color.White),
    ) {
        Text(text, fontSize = 18.sp.tv(scale), fontWeight = FontWeight.Black)
    }
}

/** Centered panel over a dark veil; focus cannot leave it while it is shown. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Overlay(scale: Float, content: @Composable () -> Unit) {
    // A dark veil covering the whole screen, with the panel centred on it.
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .width(520.dp.tv(scale))
                .background(AppPanel, RoundedCornerShape(26.dp))
                .border(1.dp, AppBorder, RoundedCornerShape(26.dp))
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .padding(26.dp.tv(scale)),
            verticalArrangement = Arrangement.spacedBy(14.dp.tv(scale)),
        ) { content() }
    }
}

/** http://host:port/live/<user>/<pass>/<id>.<ext>; any other form gives null. */
private fun xtreamLiveParts(url: String): XtreamLiveParts? {
    // A URL that cannot be parsed gives null.
    val parsed = runCatching { URL(url) }.getOrNull() ?: return null
    // Example: the path "/live/u/p/123.ts" splits into [live, u, p, 123.ts], with blank pieces
    // from leading or double slashes removed.
    val parts = parsed.path.split("/").filter { it.isNotBlank() }
    val liveIndex = parts.indexOf("live")
    // Needs three segments after "live": user, password and stream file.
    if (liveIndex < 0 || parts.size <= liveIndex + 3) return null
    // Removes the extension, so "123.ts" gives "123"; a name without a dot is kept whole.
    val streamId = parts[liveIndex + 3].substringBeforeLast(".")
    if (streamId.isBlank()) return null
    // authority includes any port, so base keeps the original host and port.
    return XtreamLiveParts("${parsed.protocol}://${parsed.authority}", parts[liveIndex + 1], parts[liveIndex + 2], streamId)
}

/** Runs on a background thread; any failure gives an empty list. */
private fun loadShortEpg(item: PlaylistItem): List<EpgRow> {
    // URLs that do not match the live pattern make no request.
    val parts = xtreamLiveParts(item.url) ?: return emptyList()
    // Each query value is URL-encoded, so credentials containing reserved characters still form a
    // valid query.
    fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    // limit=4 caps the guide at four rows.
    val url = "${parts.base}/player_api.php?username=${enc(parts.username)}&password=${enc(parts.password)}" +
        "&action=get_short_epg&stream_id=${enc(parts.streamId)}&limit=4"
    return runCatching {
        val connection = AppNetwork.openConnection(url)
        // Timeouts are in milliseconds: 8 seconds to connect and 15 seconds to read.
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        // disconnect runs in finally, so the connection is released even when reading throws.
        val text = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        // A response without epg_listings gives an empty list rather than an error.
        val listings = JSONObject(text).optJSONArray("epg_listings") ?: return@runCatching emptyList()
        (0 until listings.length()).mapNotNull { index ->
            val entry = listings.optJSONObject(index) ?: return@mapNotNull null
            // Entries whose decoded title is blank are skipped.
            val title = decodeEpgText(entry.optString("title")).trim()
            if (title.isBlank()) return@mapNotNull null
            // Each row reads "start - end", and either side can be empty when neither time source
            // is usable.
            EpgRow("${epgTime(entry, "start", "start_timestamp")} - ${epgTime(entry, "end", "stop_timestamp")}", title)
        }
    }.getOrDefault(emptyList())
}

/** The protocol sends titles in base64; text that does not decode is shown as it came. */
private fun decodeEpgText(value: String): String =
    runCatching { String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(value)

/** "2024-05-01 20:00:00" gives "20:00"; without it the epoch seconds are shown in local time. */
private fun epgTime(entry: JSONObject, textKey: String, timestampKey: String): String {
    val text = entry.optString(textKey)
    // The first ten characters are the date and the eleventh is a space, so characters 11 to 15
    // are the hours and minutes.
    if (Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*").matches(text)) return text.substring(11, 16)
    // Without a usable text time, the epoch-seconds field is tried; a missing or non-numeric value
    // gives an empty string.
    val seconds = entry.optString(timestampKey).toLongOrNull() ?: return ""
    // Date takes milliseconds, hence the factor of 1000, and the time is formatted in the device's
    // default time zone.
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(seconds * 1000L))
}
