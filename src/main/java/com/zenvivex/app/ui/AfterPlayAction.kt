/*
 * Runs after playback ends: it records which item the list screens should refocus, briefly blocks
 * item opens, refreshes user data and pops the back stack.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem

internal class AfterPlayAction(
    private val current: PlaylistItem?,
    private val seriesParent: PlaylistItem?,
    private val viewModel: PortalViewModel,
    private val nav: NavHostController,
    private val liveReturnFocusUrl: MutableState<String?>,
    private val liveReturnFocusTick: MutableState<Int>,
    private val portalState: State<PortalState>,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
    private val catalogReturnFocusTick: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        when (current?.type) {
            ContentType.LIVE -> {
                liveReturnFocusUrl.value = current!!.url
                // Incrementing the tick changes state even when the same URL is stored again.
                liveReturnFocusTick.value++
            }
            ContentType.MOVIE, ContentType.SERIES -> {
                // Focus prefers the series parent, then the portal's selected item, then the
                // played item itself.
                val returnItem = seriesParent ?: portalState.value.selectedItem ?: current!!
                catalogReturnFocusUrl.value = returnItem.url
                if (catalogReturnFocusCategory.value.isNullOrBlank()) {
                    // A category already set is kept, and a blank group leaves the category null.
                    catalogReturnFocusCategory.value = returnItem.group.takeIf { it.isNotBlank() }
                }
                catalogReturnFocusTick.value++
            }
            else -> Unit
        }
        // PlayItemAction returns early while FavoritePressGuard reports opens as blocked.
        FavoritePressGuard.blockOpenFor(900L)
        viewModel.refreshUserData()
        nav.popBackStack()
    }
}
