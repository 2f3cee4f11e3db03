/*
 * Builds the playlist navigation destination by mapping the route's type argument to a content
 * type and reading hidden and locked categories from stored preferences. It filters the portal
 * items to that type and passes them, with focus-return state and action callbacks, to
 * PlaylistScreen. Each remembered value is recomputed only when its keys change. Hidden-category
 * edits therefore show up only after the portal items change. Lock edits also show up when
 * userDataVersion changes.
 */
package com.zenvivex.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenvivex.app.data.ContentType

internal class PlaylistDestination(
    private val nav: NavHostController,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
    private val viewModel: PortalViewModel,
    private val portalState: State<PortalState>,
    private val context: Context,
    private val liveReturnFocusTick: MutableState<Int>,
    private val liveReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusTick: MutableState<Int>
) {
    // A class can't implement a @Composable function type (the Compose compiler fails on its
    // bridge), so the graph calls this operator like PlayerRoute and CatalogDetailRoute.
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or unknown type argument falls back to live content, so "movie" gives MOVIE
        // while null gives LIVE.
        val type = when (entry.arguments?.getString("type")) {
            "series" -> ContentType.SERIES
            "movie" -> ContentType.MOVIE
            else -> ContentType.LIVE
        }
        val hiddenCategories = remember(type, portalState.value.items) {
            AppPreferences.hiddenCategories(context, type)
        }
        // The locked set is the user's explicit locks plus the default locked categories for these
        // items, minus those in unlockedAdultCategories. Keying on userDataVersion makes an unlock
        // recompute it.
        val lockedCategories = remember(type, portalState.value.items, portalState.value.userDataVersion) {
            val unlockedAdult = AppPreferences.unlockedAdultCategories(context, type)
            AppPreferences.lockedCategories(context, type) +
                (defaultLockedCategories(portalState.value.items, type) - unlockedAdult)
        }
        // Only items of the route's type whose group is not hidden reach the screen, and a new
        // hidden set triggers a refilter.
        val items = remember(type, portalState.value.items, hiddenCategories) {
            portalState.value.items.filter { item ->
                item.type == type && item.group !in hiddenCategories
            }
        }
        PlaylistScreen(
            type = type,
            items = items,
            userDataVersion = portalState.value.userDataVersion,
            lockedCategories = lockedCategories,
            parentPin = portalState.value.parentPin,
            selectedItem = portalState.value.selectedItem,
            liveReturnFocusTick = liveReturnFocusTick.value,
            liveReturnFocusUrl = liveReturnFocusUrl.value,
            catalogReturnFocusTick = catalogReturnFocusTick.value,
            catalogReturnFocusUrl = catalogReturnFocusUrl.value,
            catalogReturnFocusCategory = catalogReturnFocusCategory.value,
            onBack = remember(nav) { NavBackAction(nav) },
            onOpenItem = remember(catalogReturnFocusUrl, catalogReturnFocusCategory, viewModel, nav) {
                // Each callback object is remembered against its constructor inputs, so
                // recomposition passes the same instance until one of those inputs changes.
                CatalogItemAction(viewModel, nav, catalogReturnFocusUrl, catalogReturnFocusCategory)
            },
            onSelect = remember(viewModel, nav) { PlaylistSelectAction(viewModel, nav) }
        )
    }
}
