/*
 * Runs when leaving the catalog detail screen: an open movie or series becomes the catalog's
 * return focus, new opens are blocked for 900 ms, and the back stack is popped.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.zenvivex.app.data.ContentType

internal class CatalogBackAction(
    private val nav: NavHostController,
    private val portalState: State<PortalState>,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
    private val catalogReturnFocusTick: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        // Salva o item aberto (filme/série) como foco de retorno do catálogo.
        val openedItem = portalState.value.selectedItem
        if (openedItem != null && (openedItem.type == ContentType.MOVIE || openedItem.type == ContentType.SERIES)) {
            catalogReturnFocusUrl.value = openedItem.url
            // An existing category is kept; only a missing one is filled from the item's group,
            // with a blank group stored as null.
            if (catalogReturnFocusCategory.value.isNullOrBlank()) {
                catalogReturnFocusCategory.value = openedItem.group.ifBlank { null }
            }
            // The tick grows on each return, so recording the same URL twice still changes state.
            catalogReturnFocusTick.value = catalogReturnFocusTick.value + 1
        }
        // Bloqueia novas aberturas logo após voltar do detalhe.
        FavoritePressGuard.blockOpenFor(900L)
        nav.popBackStack()
    }
}
