/*
 * Composable body of the player route: it chooses the item to play, derives its series parent and
 * next episode from the shared portal state, and hands them to PlayerScreen with a next-episode
 * sink and a close handler.
 */
package com.zenvivex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem

internal class PlayerRoute(
    private val viewModel: PortalViewModel,
    private val liveReturnFocusUrl: MutableState<String?>,
    private val liveReturnFocusTick: MutableState<Int>,
    private val portalState: State<PortalState>,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
    private val catalogReturnFocusTick: MutableState<Int>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = portalState.value
        // A set player item wins; otherwise the selected item is played.
        val item = state.playerItem ?: state.selectedItem
        // Set only when a series entry is selected and a different series entry plays, such as a
        // selected series while one of its episodes runs; otherwise null.
        val seriesParent = state.selectedItem?.takeIf { selected ->
            selected.type == ContentType.SERIES
                && item?.type == ContentType.SERIES
                && selected.url != item.url
        }
        // Próximo episódio: o item seguinte ao atual na lista ordenada de episódios da série.
        val nextEpisode = item?.takeIf { it.type == ContentType.SERIES }?.let { current ->
            val episodes = state.seriesEpisodes.ifEmpty {
                state.items.filter {
                    it.type == ContentType.SERIES && seriesTitleKey(it) == seriesTitleKey(current)
                }
            }
            episodes
                .sortedWith(compareBy<PlaylistItem>(SeasonSortKey, EpisodeSortKey, NameSortKey))
                .dropWhile { it.url != current.url }
                .drop(1)
                .firstOrNull()
        }
        // Kept per view model, so recompositions reuse the same sink.
        val onNextEpisode = remember(viewModel) { PlayerItemSink(viewModel) }
        // Keyed on item and seriesParent, so a new close handler is built whenever playback moves
        // to another item.
        val onClose = remember(item, seriesParent, viewModel, liveReturnFocusUrl, liveReturnFocusTick, portalState, catalogReturnFocusUrl, catalogReturnFocusCategory, catalogReturnFocusTick, nav) {
            AfterPlayAction(item, seriesParent, viewModel, nav, liveReturnFocusUrl, liveReturnFocusTick, portalState, catalogReturnFocusUrl, catalogReturnFocusCategory, catalogReturnFocusTick)
        }
        PlayerScreen(
            item,
            seriesParent,
            nextEpisode,
            onNextEpisode,
            onClose,
        )
    }
}
