/*
 * Composable body of the catalog detail route: it reads the shared portal state, narrows the items
 * to the selected item's type, and passes both to CatalogDetailScreen. Its four callbacks are
 * action objects kept with remember, so recompositions reuse them until one of their keys changes.
 */
package com.zenvivex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CatalogDetailRoute(
    private val reopenSeasonPicker: MutableState<Boolean>,
    private val viewModel: PortalViewModel,
    private val portalState: State<PortalState>,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
    private val catalogReturnFocusTick: MutableState<Int>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = portalState.value
        val type = state.selectedItem?.type
        val collection = state.items
        // Recomputed only when the selected type or the item list changes, not on every
        // recomposition.
        val detailItems = remember(type, collection) { collection.filter { it.type == type } }
        val onResetSeasonPicker = remember(reopenSeasonPicker) { ResetSeasonPickerAction(reopenSeasonPicker) }
        val onSeriesEpisodes = remember(viewModel) { SetSeriesEpisodesAction(viewModel) }
        // Back saves the opened movie or series as the catalog return focus before popping the
        // back stack.
        val onBack = remember(portalState, catalogReturnFocusUrl, catalogReturnFocusCategory, catalogReturnFocusTick, nav) {
            CatalogBackAction(nav, portalState, catalogReturnFocusUrl, catalogReturnFocusCategory, catalogReturnFocusTick)
        }
        val onPlay = remember(viewModel, portalState, reopenSeasonPicker, nav) {
            PlayItemAction(viewModel, nav, portalState, reopenSeasonPicker)
        }
        // The season picker flag is passed as its current value, and ResetSeasonPickerAction sets
        // it back to false.
        CatalogDetailScreen(
            state.selectedItem,
            detailItems,
            reopenSeasonPicker.value,
            onResetSeasonPicker,
            onSeriesEpisodes,
            onBack,
            onPlay,
        )
    }
}
