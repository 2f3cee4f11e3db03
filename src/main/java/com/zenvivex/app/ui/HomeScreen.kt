/*
 * Draws the TV home screen from the PortalState read out of the State passed in. A header shows
 * the logo or app name, the customer and expiry, and refresh and settings actions; three tiles
 * navigate to "list/live", "list/movie" or "list/series"; below them sit catalog status and a
 * footer with support text, DNS and MAC. The settings dialog is driven by one nullable page
 * string, where "pin" and "servers" have their own pages and any other non-null value shows the
 * main page. Every action goes through PortalViewModel, and every size passes through tv(scale).
 */
package com.zenvivex.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zenvivex.app.R
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.ListFormat
import kotlinx.coroutines.delay

/**
 * Data class, so tiles with equal fields compare equal.
 */
private data class HomeTile(val title: String, val subtitle: String, val type: ContentType, val accent: Color)

/**
 * The order fixes the tiles' left-to-right order, and index 0 receives firstTileFocus, so
 * whichever tile is listed first gets the initial focus.
 */
private val homeTiles = listOf(
    HomeTile("Canais", "TV ao vivo", ContentType.LIVE, AppPurpleSoft),
    HomeTile("Filmes", "Catálogo de filmes", ContentType.MOVIE, AppPurple),
    HomeTile("Séries", "Catálogo de séries", ContentType.SERIES, AppPurpleDark),
)

@Composable
internal fun HomeContent(
    nav: NavHostController,
    viewModel: PortalViewModel,
    context: Context,
    state: State<PortalState>,
) {
    /**
     * One scale value feeds every tv() call below, so the whole layout grows or shrinks together.
     */
    val scale = rememberTvScale()
    /**
     * Reading state.value during composition subscribes this composable, so each new PortalState
     * recomposes the screen.
     */
    val portal = state.value
    val config = portal.config
    // null = settings closed; otherwise the page shown in the settings panel.
    var settingsPage by remember { mutableStateOf<String?>(null) }
    val firstTileFocus = remember { FocusRequester() }
    /**
     * Keyed on the URL, so the request is rebuilt only when the background changes. A blank URL
     * gives null, which skips both the image and its veil.
     */
    val backgroundRequest = remember(config.homeBackgroundUrl) {
        config.homeBackgroundUrl.takeIf { it.isNotBlank() }?.let {
            ImageRequest.Builder(context).data(it).crossfade(true).build()
        }
    }

    /**
     * Runs once when the screen enters composition. The delay gives the tile row time to lay out
     * and attach firstTileFocus, and runCatching absorbs a requestFocus that fails because nothing
     * is attached yet.
     */
    LaunchedEffect(Unit) {
        delay(260)
        runCatching { firstTileFocus.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(AppBlack)) {
        if (backgroundRequest != null) {
            AsyncImage(
                model = backgroundRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A black veil at 0.72 alpha keeps the white text readable over any image and is drawn
            // only when there is a background.
            Box(Modifier.fillMaxSize().background(AppBlack.copy(alpha = 0.72f)))
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 54.dp.tv(scale), vertical = 34.dp.tv(scale)),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank logo URL falls back to the app name drawn as text.
                if (config.logoUrl.isNotBlank()) {
                    AsyncImage(
                        model = config.logoUrl,
                        contentDescription = config.appName,
                        modifier = Modifier.width(220.dp.tv(scale)).height(80.dp.tv(scale)),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(config.appName, color = Color.White, fontSize = 40.sp.tv(scale), fontWeight = FontWeight.Black)
                }
                // This weighted spacer pushes the user block and both actions to the right edge.
                Spacer(Modifier.weight(1f))
                Image(
                    painter = painterResource(R.drawable.ic_home_user),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp.tv(scale)),
                )
                Spacer(Modifier.width(12.dp.tv(scale)))
                Column {
                    // A blank customer name is shown as "Cliente".
                    Text(portal.customerName.ifBlank { "Cliente" }, color = Color.White, fontSize = 20.sp.tv(scale), fontWeight = FontWeight.Black)
                    Row {
                        Text("Vencimento: ", color = Color(0xFFD5DDF0), fontSize = 15.sp.tv(scale), fontWeight = FontWeight.Bold)
                        Text(portal.expiresAt, color = AppPurpleBorder, fontSize = 15.sp.tv(scale), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.width(24.dp.tv(scale)))
                // Refresh only asks the view model to reload; progress and failure come back
                // through isCatalogLoading and catalogError below.
                HomeAction(R.drawable.ic_home_refresh, "Atualizar conteúdo", scale) { viewModel.reloadContent() }
                Spacer(Modifier.width(12.dp.tv(scale)))
                // Opening settings always starts on the main page.
                HomeAction(R.drawable.ic_home_gear, "Configurações", scale) { settingsPage = "main" }
            }
            // This spacer and the one after the status line share the free height equally, so the
            // tile row and status sit centred between header and footer.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp.tv(scale))) {
                // Only the first tile carries the focus requester. The others get an empty
                // Modifier, so each tile keeps the same weight.
                homeTiles.forEachIndexed { index, tile ->
                    HomeTileCard(
                        tile = tile,
                        scale = scale,
                        modifier = Modifier.weight(1f).then(if (index == 0) Modifier.focusRequester(firstTileFocus) else Modifier),
                    ) {
                        // The when has no else branch, so it must cover every ContentType, and a
                        // new type needs a route here before this compiles.
                        val route = when (tile.type) {
                            ContentType.LIVE -> "live"
                            ContentType.MOVIE -> "movie"
                            ContentType.SERIES -> "series"
                        }
                        nav.navigate("list/$route")
                    }
                }
            }
            Spacer(Modifier.height(18.dp.tv(scale)))
            // Loading wins over an error. When neither is set, nothing is shown and the spacing
            // stays the same.
            if (portal.isCatalogLoading) {
                SoftText("Carregando conteúdo...", scale)
            } else if (portal.catalogError != null) {
                Text(portal.catalogError, color = Color(0xFFFF8A80), fontSize = 16.sp.tv(scale), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SoftText(config.homeSupportMessage, scale)
                Spacer(Modifier.weight(1f))
                // The DNS text and its gap appear only for a non-blank dnsName, while the MAC is
                // always shown.
                if (portal.dnsName.isNotBlank()) {
                    SoftText("DNS: ${portal.dnsName}", scale)
                    Spacer(Modifier.width(24.dp.tv(scale)))
                }
                SoftText("MAC: ", scale)
                Text(portal.mac, color = Color.White, fontSize = 16.sp.tv(scale), fontWeight = FontWeight.Black)
            }
        }
    }

    /**
     * Copied into a local val because the delegated var cannot be smart-cast, and so the dialog
     * and its when read one value.
     */
    val page = settingsPage
    if (page != null) {
        // Dismissing the dialog closes it from any page rather than stepping back to main.
        // usePlatformDefaultWidth is false so the fixed 640dp width applies.
        Dialog(onDismissRequest = { settingsPage = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // A fresh requester for each page, because each page attaches it to a different
            // control.
            val firstFocus = remember(page) { FocusRequester() }
            // Keyed on page, so each page switch reloads that page's data first and then moves
            // focus.
            LaunchedEffect(page) {
                if (page == "pin") viewModel.refreshParentalPin()
                if (page == "servers") viewModel.refreshServers()
                // The delay lets the new page's controls compose before focus is requested.
                delay(120)
                runCatching { firstFocus.requestFocus() }
            }
            Column(
                modifier = Modifier
                    .width(640.dp.tv(scale))
                    .background(AppPanel, RoundedCornerShape(26.dp))
                    .border(1.dp, AppBorder, RoundedCornerShape(26.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp.tv(scale)),
                verticalArrangement = Arrangement.spacedBy(10.dp.tv(scale)),
            ) {
                when (page) {
                    "pin" -> ParentalPinPage(portal.parentPin, scale, firstFocus, onBack = { settingsPage = "main" }) { pin ->
                        viewModel.updateParentalPin(pin)
                        // The page returns to main right after the save is requested and does not
                        // wait for it to finish.
                        settingsPage = "main"
                    }
                    "servers" -> {
                        DialogTitle("Escolha o servidor", scale)
                        // An empty list still shows the message and the Voltar button below, so
                        // focus has a target.
                        if (portal.servers.isEmpty()) {
                            SoftText("Nenhum servidor disponível.", scale)
                        }
                        portal.servers.forEach { server ->
                            HomeButton(server.name, scale) {
                                // The dialog closes only when the view model invokes the callback
                                // it was given.
                                viewModel.selectServer(server) { settingsPage = null }
                            }
                        }
                        // Voltar holds firstFocus instead of the first server, so initial focus
                        // works even when no server is listed.
                        HomeButton("Voltar", scale, Modifier.focusRequester(firstFocus)) { settingsPage = "main" }
                    }
                    else -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.ic_home_settings), null, Modifier.size(34.dp.tv(scale)))
                            Spacer(Modifier.width(12.dp.tv(scale)))
                            DialogTitle("Ajustes", scale)
                        }
                        SoftText("Formato da lista", scale)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp.tv(scale))) {
                            // selected marks the stored format, and the MPEG-TS button takes the
                            // page's first focus.
                            HomeButton("MPEG-TS (.ts)", scale, Modifier.weight(1f).focusRequester(firstFocus), portal.listFormat == ListFormat.MPEGTS) {
                                viewModel.updateListFormat(ListFormat.MPEGTS)
                            }
                            HomeButton("HLS (.m3u8)", scale, Modifier.weight(1f), portal.listFormat == ListFormat.HLS) {
                                viewModel.updateListFormat(ListFormat.HLS)
                            }
                        }
                        HomeButton("Senha parental", scale) { settingsPage = "pin" }
                        HomeButton("Servidores", scale) { settingsPage = "servers" }
                        // These four actions call the view model directly and leave the dialog
                        // open on the main page.
                        HomeButton("Limpar histórico", scale) { viewModel.clearHistory() }
                        HomeButton("Reparar aplicativo", scale) { viewModel.repairApp() }
                        HomeButton("Atualizar aplicativo", scale) { viewModel.updateAppFromPanel() }
                        HomeButton("Redefinir MAC", scale) { viewModel.resetAppMac() }
                        HomeButton("Fechar", scale) { settingsPage = null }
                    }
                }
            }
        }
    }
}

/**
 * onSave only ever receives exactly four digits, because Salvar stays disabled until the filtered
 * text reaches that length.
 */
@Composable
private fun ParentalPinPage(
    currentPin: String,
    scale: Float,
    firstFocus: FocusRequester,
    onBack: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Held by remember inside the page, so each visit to the pin page starts with an empty field.
    var pin by remember { mutableStateOf("") }
    // Tracks field focus to switch between the thick purple border and the thin default one.
    var focused by remember { mutableStateOf(false) }
    DialogTitle("Senha parental", scale)
    SoftText("Senha atual: $currentPin", scale)
    BasicTextField(
        value = pin,
        // Only digits are kept, at most four.
        onValueChange = { typed -> pin = typed.filter { it.isDigit() }.take(4) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        textStyle = TextStyle(color = Color.White, fontSize = 26.sp.tv(scale), fontWeight = FontWeight.Black),
        cursorBrush = SolidColor(AppPurpleBorder),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(firstFocus)
            .onFocusChanged { focused = it.isFocused }
            .background(AppGraphite, RoundedCornerShape(18.dp))
            .border(if (focused) 3.dp else 1.dp, if (focused) AppPurpleBorder else AppBorder, RoundedCornerShape(18.dp))
            .padding(horizontal = 18.dp.tv(scale), vertical = 14.dp.tv(scale)),
    )
    Text("Digite 4 números", color = Color(0xFF8990B5), fontSize = 14.sp.tv(scale))
    // Example: after typing "12a3", the filter keeps "123", so Salvar stays disabled until a
    // fourth digit.
    HomeButton("Salvar", scale, enabled = pin.length == 4) { onSave(pin) }
    HomeButton("Voltar", scale, onClick = onBack)
}

/**
 * Shared style for secondary text on both the home screen and the dialog.
 */
@Composable
private fun SoftText(text: String, scale: Float) {
    Text(text, color = Color(0xFFD5DDF0), fontSize = 16.sp.tv(scale), fontWeight = FontWeight.Bold)
}

/**
 * Shared heading style for the dialog pages.
 */
@Composable
private fun DialogTitle(text: String, scale: Float) {
    Text(text, color = Color.White, fontSize = 24.sp.tv(scale), fontWeight = FontWeight.Black)
}

/**
 * The default modifier fills the width. Passing a modifier replaces that default, so buttons
 * placed in a Row pass weight instead.
 */
@Composable
private fun HomeButton(
    text: String,
    scale: Float,
    modifier: Modifier = Modifier.fillMaxWidth(),
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Focus is tracked here so the container colour and border can follow D-pad focus.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .height(50.dp.tv(scale))
            .then(if (focused) Modifier.border(4.dp, AppPurpleBorder, RoundedCornerShape(18.dp)) else Modifier)
            .onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected || focused) AppPurple else AppGraphite,
            contentColor = Color.White,
            disabledContainerColor = AppGraphite,
            disabledContentColor = Color(0xFF8990B5),
        ),
    ) {
        Text(text, fontSize = 17.sp.tv(scale), fontWeight = FontWeight.Bold)
    }
}

/**
 * A focusable icon-and-label pill for header actions, styled like the other focus cards.
 */
@Composable
private fun HomeAction(icon: Int, label: String, scale: Float, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (focused) AppGraphiteLight else AppGraphite)
            .border(if (focused) 4.dp else 1.dp, if (focused) AppPurpleBorder else AppBorder, RoundedCornerShape(18.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp.tv(scale), vertical = 10.dp.tv(scale)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(icon), null, Modifier.size(26.dp.tv(scale)))
        Spacer(Modifier.width(8.dp.tv(scale)))
        Text(label, color = Color.White, fontSize = 16.sp.tv(scale), fontWeight = FontWeight.Bold)
    }
}

/**
 * The card and icon drawables are picked by content type, and this when also has no else branch.
 */
@Composable
private fun HomeTileCard(tile: HomeTile, scale: Float, modifier: Modifier, onOpen: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val (card, icon) = when (tile.type) {
        ContentType.LIVE -> R.drawable.home_card_channels to R.drawable.home_icon_channels
        ContentType.MOVIE -> R.drawable.home_card_movies to R.drawable.home_icon_movies
        ContentType.SERIES -> R.drawable.home_card_series to R.drawable.home_icon_series
    }
    Box(
        modifier = modifier
            .height(300.dp.tv(scale))
            .clip(RoundedCornerShape(30.dp))
            .background(tile.accent)
            .border(if (focused) 7.dp else 1.dp, if (focused) AppPurpleBorder else AppBorder, RoundedCornerShape(30.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onOpen),
    ) {
        // The card art fills the tile over the accent colour, and the icon and text stack at the
        // bottom-left corner.
        Image(painterResource(card), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(24.dp.tv(scale))) {
            Image(painterResource(icon), null, Modifier.size(56.dp.tv(scale)))
            Spacer(Modifier.height(10.dp.tv(scale)))
            Text(tile.title, color = Color.White, fontSize = 34.sp.tv(scale), fontWeight = FontWeight.Black)
            Text(tile.subtitle, color = Color(0xFFD5DDF0), fontSize = 17.sp.tv(scale), fontWeight = FontWeight.Bold)
        }
    }
}
