/*
 * Starts playback of a chosen item and navigates to the player route, unless FavoritePressGuard
 * currently blocks opens.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem

internal class PlayItemAction(
    private val viewModel: PortalViewModel,
    private val nav: NavHostController,
    private val portalState: State<PortalState>,
    private val reopenSeasonPicker: MutableState<Boolean>,
) : (PlaylistItem) -> Unit {
    override operator fun invoke(item: PlaylistItem) {
        if (FavoritePressGuard.isOpenBlocked()) return
        viewModel.play(item)
        val parent = portalState.value.selectedItem
        // When both the selected item and the played item are series, reopenSeasonPicker is set;
        // nothing here clears it.
        if (parent != null && parent.type == ContentType.SERIES && item.type == ContentType.SERIES) {
            reopenSeasonPicker.value = true
        }
        nav.navigate("player")
    }
}
