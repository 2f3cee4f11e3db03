/*
 * Function objects that hand navigation and view-model work to list callbacks. Back pops the
 * stack; catalog items record a return target, select the item and open "detail"; channels play
 * and open "player".
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenvivex.app.data.PlaylistItem

/** Back from a list: pops to the previous route. */
internal class NavBackAction(private val nav: NavHostController) : () -> Unit {
    override operator fun invoke() {
        nav.popBackStack()
    }
}

/**
 * Opens a movie or series: records where the list returns focus, selects it and goes to detail.
 * PlaylistScreen asks FavoritePressGuard before calling either action, so a blocked OK opens nothing.
 */
internal class CatalogItemAction(
    private val viewModel: PortalViewModel,
    private val nav: NavHostController,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
) : (PlaylistItem) -> Unit {
    override operator fun invoke(item: PlaylistItem) {
        // Stored before navigating so the list can refocus this item and category on return; a
        // blank group stores null.
        catalogReturnFocusUrl.value = item.url
        catalogReturnFocusCategory.value = item.group.ifBlank { null }
        viewModel.select(item)
        nav.navigate("detail")
    }
}

/** Selects a channel: plays it and goes to the player. */
internal class PlaylistSelectAction(
    private val viewModel: PortalViewModel,
    private val nav: NavHostController,
) : (PlaylistItem) -> Unit {
    override operator fun invoke(item: PlaylistItem) {
        // play is called first, so playback is already requested when the "player" route opens.
        viewModel.play(item)
        nav.navigate("player")
    }
}
