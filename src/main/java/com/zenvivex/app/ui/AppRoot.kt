package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem

@Composable
fun AppRoot() {
    // The application context outlives the Activity that the ViewModel may outlast.
    val context = LocalContext.current.applicationContext
    // A factory is needed because the constructor takes a Context. It returns a PortalViewModel
    // whatever class is requested.
    val viewModel: PortalViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PortalViewModel(context) as T
        }
    })

    val state by viewModel.state
    val nav = rememberNavController()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var autoMacTried by AutoMacTriedState()
    var checkingRegisteredApp by CheckingRegisteredAppState()
    val reopenSeasonPicker = ReopenSeasonPickerState()
    val liveReturnFocusTick = LiveReturnFocusTickState()
    val liveReturnFocusUrl = LiveReturnFocusUrlState()
    val catalogReturnFocusTick = CatalogReturnFocusTickState()
    val catalogReturnFocusUrl = CatalogReturnFocusUrlState()
    val catalogReturnFocusCategory = CatalogReturnFocusCategoryState()
    // Ignores the device density: 1 dp always draws as 1.18 px (100.dp = 118 px on any screen),
    // and the system font scale is ignored.
    val appDensity = Density(density = 1.18f, fontScale = 1f)
    // En cuanto el intento termina se libera el splash para que entre la pantalla útil.
    val showLoginLoading = checkingRegisteredApp || state.isLoading || !autoMacTried

    LaunchedEffect(state.config.loginMode, state.isLoading) {
        // Waits until loading finishes and runs the silent MAC login only once; autoMacTried is
        // saveable and set when the login ends, so a rotation after it does not retry it.
        if (autoMacTried || checkingRegisteredApp || state.isLoading) return@LaunchedEffect
        checkingRegisteredApp = true
        // On success, the login screen is popped so Back cannot return to it. Either outcome
        // clears the flag that holds the splash. An outcome that arrives after this activity was
        // destroyed (recreated) is left alone: its nav is gone, and the new composition runs the
        // login again.
        viewModel.loginWithMacSilently(
            onSuccess = {
                if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    autoMacTried = true
                    checkingRegisteredApp = false
                    nav.navigate("home") { popUpTo("login") { inclusive = true } }
                }
            },
            onFailure = {
                if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    autoMacTried = true
                    checkingRegisteredApp = false
                }
            }
        )
    }

    CompositionLocalProvider(LocalDensity provides appDensity) {
    NavHost(
        navController = nav,
        startDestination = "login",
        builder = AppRootNavGraph(
            showLoginLoading = showLoginLoading,
            viewModel = viewModel,
            nav = nav,
            state = viewModel.state,
            context = context,
            catalogReturnFocusUrl = catalogReturnFocusUrl,
            catalogReturnFocusCategory = catalogReturnFocusCategory,
            liveReturnFocusTick = liveReturnFocusTick,
            liveReturnFocusUrl = liveReturnFocusUrl,
            catalogReturnFocusTick = catalogReturnFocusTick,
            reopenSeasonPicker = reopenSeasonPicker
        )
    )
    }

}

/**
 * Returns each distinct matching category once. An empty list gives an empty set.
 */
internal fun defaultLockedCategories(items: List<PlaylistItem>, type: ContentType): Set<String> {
    return items.asSequence()
        .filter { it.type == type }
        .map { ItemCategoryName(it) }
        .filter { it.isNotBlank() && it != "Sin categoría" && it.isAdultCategoryName() }
        .toSet()
}

internal fun String.isAdultCategoryName(): Boolean {
    val value = lowercase()
    // Matching is by substring after lowercasing, so any name that contains "hot" counts.
    return listOf("adult", "adulto", "+18", "18+", "xxx", "porn", "erotic", "sexo", "hot").any { value.contains(it) }
}
