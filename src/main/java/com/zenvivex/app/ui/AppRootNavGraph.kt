/*
 * Registers the login, home, list/{type}, player and detail routes on a NavGraphBuilder. Because
 * it is a (NavGraphBuilder) -> Unit, it fits where NavHost takes its builder lambda. All routes
 * share one view model, one controller and one State<PortalState>. The list, player and detail
 * routes receive the same MutableState instances, so a focus URL, category or tick written in one
 * route is seen by the others.
 */
package com.zenvivex.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

/** Grafo raiz do NavHost com login, início, catálogo, player e detalhes. */
internal class AppRootNavGraph(
    private val showLoginLoading: Boolean,
    private val viewModel: PortalViewModel,
    private val nav: NavHostController,
    private val state: State<PortalState>,
    private val context: Context,
    private val catalogReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusCategory: MutableState<String?>,
    private val liveReturnFocusTick: MutableState<Int>,
    private val liveReturnFocusUrl: MutableState<String?>,
    private val catalogReturnFocusTick: MutableState<Int>,
    private val reopenSeasonPicker: MutableState<Boolean>
) : (NavGraphBuilder) -> Unit {
    /**
     * Each route string must match exactly what callers pass to nav.navigate, or navigation to it
     * fails.
     */
    override fun invoke(graph: NavGraphBuilder) {
        // showLoginLoading is a plain Boolean captured at construction, so the login screen sees a
        // new value only when a new graph object is built.
        graph.composable("login") {
            LoginContent(
                showLoginLoading = showLoginLoading,
                viewModel = viewModel,
                nav = nav,
                state = state
            )
        }
        graph.composable("home") {
            HomeContent(
                nav = nav,
                viewModel = viewModel,
                context = context,
                state = state
            )
        }
        // The {type} segment is a path argument read from the back stack entry. The destination
        // object is built, then invoked with the content scope (this) and that entry (it).
        graph.composable("list/{type}") {
            PlaylistDestination(
                nav = nav,
                catalogReturnFocusUrl = catalogReturnFocusUrl,
                catalogReturnFocusCategory = catalogReturnFocusCategory,
                viewModel = viewModel,
                portalState = state,
                context = context,
                liveReturnFocusTick = liveReturnFocusTick,
                liveReturnFocusUrl = liveReturnFocusUrl,
                catalogReturnFocusTick = catalogReturnFocusTick
            )(this, it)
        }
        // The player gets both the live and the catalog focus holders, but not the season-picker
        // flag.
        graph.composable("player") {
            PlayerRoute(
                viewModel = viewModel,
                liveReturnFocusUrl = liveReturnFocusUrl,
                liveReturnFocusTick = liveReturnFocusTick,
                portalState = state,
                catalogReturnFocusUrl = catalogReturnFocusUrl,
                catalogReturnFocusCategory = catalogReturnFocusCategory,
                catalogReturnFocusTick = catalogReturnFocusTick,
                nav = nav
            )(this, it)
        }
        // Only the detail route receives reopenSeasonPicker, and it gets no live focus holders.
        graph.composable("detail") {
            CatalogDetailRoute(
                reopenSeasonPicker = reopenSeasonPicker,
                viewModel = viewModel,
                portalState = state,
                catalogReturnFocusUrl = catalogReturnFocusUrl,
                catalogReturnFocusCategory = catalogReturnFocusCategory,
                catalogReturnFocusTick = catalogReturnFocusTick,
                nav = nav
            )(this, it)
        }
    }
}

/** The login route: LoginScreen with the view model's logins; success goes home with login popped. */
@Composable
private fun LoginContent(showLoginLoading: Boolean, viewModel: PortalViewModel, nav: NavHostController, state: State<PortalState>) {
    // Popping up to login inclusively removes login from the back stack, so Back from home does
    // not return to login.
    val goHome = { nav.navigate("home") { popUpTo("login") { inclusive = true } } }
    // Reading state.value here makes the screen recompose on each state change. The view model
    // decides when goHome runs.
    LoginScreen(
        state = state.value,
        showRegisteredLoading = showLoginLoading,
        onLoginWithMac = { viewModel.loginWithMac(goHome) },
        onLoginWithCredentials = { username, password -> viewModel.loginWithCredentials(username, password, goHome) }
    )
}
