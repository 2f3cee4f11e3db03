/*
 * Drives the app through Compose test rules to check a movie's detail screen and a series' season
 * and episode lists. Each test resets Stubs, assigns the launched MainActivity scenario to app,
 * and then acts on screen nodes through compose. It checks both the visible text and the requests
 * Stubs recorded, and tearDown closes the scenario. The movie test goes back and reopens the
 * title, so the favourite is checked after the screen is rebuilt. The series test checks that the
 * player receives every season's episodes, not only the season shown.
 */
package com.zenvivex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.ui.MovieUserData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/** The detail of a movie (server info, favourite) and of a series (seasons, episodes). */
@RunWith(AndroidJUnit4::class)
class CatalogDetailTest {
    /**
     * An empty rule launches no activity, so Compose acts on whatever activity each test starts
     * with launchApp.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each test assigns this, and tearDown reads it, so a test that never sets it fails in
     * tearDown with an uninitialized lateinit error.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() = Stubs.reset()

    @After fun tearDown() = app.close()

    /**
     * Returns true when one or more nodes have exactly this text; unlike onNodeWithText, it does
     * not fail on zero or several matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun movieShowsTheServerInfoAndKeepsItsFavourite() {
        app = launchApp(ANA_MAC)
        compose.openTitle("Filmes", "Missão Final")
        // Plot, year and genre exist only in get_vod_info; the list knows the category "Ação".
        compose.waitForText("Uma agente aposentada volta à ativa para impedir um ataque no Rio de Janeiro.")
        // The detail screen must have called get_vod_info with the account's credentials and this
        // movie's id, 201.
        assertTrue(Stubs.requests().contains("GET /player_api.php?username=ana&password=ana123&action=get_vod_info&vod_id=201"))
        listOf("2021", "Ação, Suspense", "Nota 7.8").forEach { assertTrue(it, shows(it)) }

        compose.onNodeWithText("♡").performClick()
        compose.waitForText("♥")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The favourite must be stored for the selected item, not only drawn as the filled heart.
        assertTrue(MovieUserData.isFavorite(context, app.portalState().selectedItem!!))
        Espresso.pressBack()
        compose.waitForText("Favoritos")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // the back action blocks opening for 900 ms
        // Takes the first match because the title can match more than one node on the list screen.
        compose.onAllNodesWithText("Missão Final")[0].performClick()
        compose.waitForText("Ação, Suspense")
        assertTrue(shows("♥"))
    }

    @Test
    fun seriesListsTheChosenSeasonsEpisodesAndHandsThemToThePlayer() {
        app = launchApp(ANA_MAC)
        compose.openTitle("Séries", "Minha Série")
        compose.waitForText("2 temporada(s)")
        compose.onNodeWithText("Temporada", substring = true).performClick()
        compose.waitForText("Episódios (3)")
        // Reads the episode cards from left to right, keeping the one text per card that starts
        // with the series name, so the order checked is the on-screen order.
        fun cards() = compose.onAllNodesWithText("Minha Série S0", substring = true).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.left }
            .map { node -> node.config[SemanticsProperties.Text].map { it.text }.first { it.startsWith("Minha") } }
        assertEquals(listOf("Minha Série S01E01", "Minha Série S01E02", "Minha Série S01E03"), cards())
        // Picks season 2, and the header count drops from 3 episodes to 2.
        compose.onNodeWithText("2").performClick()
        compose.waitForText("Episódios (2)")
        assertEquals(listOf("Minha Série S02E01", "Minha Série S02E02"), cards())

        compose.onNodeWithText("Minha Série S02E01").performClick()
        // Clicking S02E01 must request its file, 3201.mp4, under the series path with the
        // account's credentials.
        compose.waitForRequest("GET /series/ana/ana123/3201.mp4")
        compose.waitForText("Pular episódio")
        // The player's episode list runs from S01E01 to S02E02 across both seasons, not only the
        // season that was clicked.
        assertEquals((1..3).map { "Minha Série S01E0$it" } + (1..2).map { "Minha Série S02E0$it" },
            app.portalState().seriesEpisodes.map { it.name })
    }
}
