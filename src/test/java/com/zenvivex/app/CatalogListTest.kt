/*
 * Opens the catalog lists from the home screen and checks category order and counts, EPG rows,
 * recents, favourites by long press, the PIN-locked adult category and opening a movie. openList
 * launches the app, waits for the home screen, takes the activity's PortalViewModel into vm and
 * then opens a tile. Tests then assert on the screen, on vm.state and on the lists AppPreferences
 * keeps. Playback is checked through vm.state.value.playerItem and the URLs Stubs recorded, while
 * live builds the expected URL for a channel id.
 */
package com.zenvivex.app

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.ui.AppPreferences
import com.zenvivex.app.ui.PortalViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/** The catalog lists (live channels with EPG, favourites, recents, parental lock, movies), from home. */
@RunWith(AndroidJUnit4::class)
class CatalogListTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * This is the same application context AppPreferences uses, so the test seeds and reads the
     * same stored lists as the app.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * openList sets this, and reading it earlier throws because it is lateinit.
     */
    private lateinit var vm: PortalViewModel
    /**
     * Expected live stream URL for a channel id, e.g. 102 gives the Xtream base followed by
     * /live/ana/ana123/102.ts.
     */
    private fun live(id: Int) = "${Stubs.xtream}/live/ana/ana123/$id.ts"

    @Before fun setUp() = Stubs.reset()

    // Ends idle: main-looper work left queued is wiped after the test and stalls Compose in the next one.
    @After fun settle() = compose.waitForIdle()

    private fun openList(tile: String, shown: String) {
        val scenario = launchApp(ANA_MAC)
        compose.waitForText("Ana Souza")
        // onActivity runs on the main thread, and ViewModelProvider on the activity returns its
        // existing PortalViewModel, the instance the screens use.
        scenario.onActivity { vm = ViewModelProvider(it)[PortalViewModel::class.java] }
        compose.onNodeWithText(tile).performClick()
        compose.waitForText(shown)
    }

    /**
     * Matches the clickable category row whose texts include both the name and its item count,
     * e.g. Notícias and 2.
     */
    private fun category(name: String, count: Int) = compose.onNode(hasText(name) and hasText("$count") and hasClickAction())

    @Test
    fun liveListShowsServerCategoriesInOrderWithCountsAndTheChannelEpg() {
        openList("Canais", "Canal Notícias HD")
        // Takes each row's top edge in server order; if the list is already sorted, the screen
        // shows categories top to bottom in that order, with counts 2, 2, 1 and 1.
        val tops = listOf("Notícias" to 2, "Esportes" to 2, "Infantil" to 1, "Adultos +18" to 1)
            .map { (name, count) -> category(name, count).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // The adult category carries the lock mark before any PIN is asked for.
        category("Adultos +18", 1).assert(hasText("🔒"))
        // The first channel's programmes (base64 titles of get_short_epg); four rows cover its three programmes.
        // One of them shows twice when the fourth row starts the cycle again.
        listOf("Jornal da Manhã", "Economia Hoje", "Plantão de Notícias").forEach { compose.waitForText(it) }
    }

    @Test
    fun selectingAChannelPlaysItAndPutsItFirstInRecents() {
        // Seeds recents with channel 103 so the test can check that 102 goes ahead of it.
        AppPreferences.markLiveWatched(app, live(103))
        openList("Canais", "Recentes")
        category("Notícias", 2).performClick()
        compose.onNodeWithText("Jornal 24h").performClick()
        assertEquals(live(102), vm.state.value.playerItem?.url)
        // Recents are newest first: 102 just played, then the seeded 103.
        assertEquals(listOf(live(102), live(103)), AppPreferences.recentLiveUrls(app))
        // The player route takes over and asks the stand-in for that URL.
        compose.waitUntil(20_000) { "GET /live/ana/ana123/102.ts" in Stubs.requests() }
        // The live list is gone once the player route has taken over.
        compose.onNodeWithText("Canais ao vivo").assertDoesNotExist()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun holdingOkMarksAFavouriteWithoutOpeningThenOkOpensOnceTheGuardEnds() {
        openList("Canais", "Jornal 24h")
        val card = compose.onNode(hasText("Jornal 24h") and hasClickAction())
        card.performSemanticsAction(SemanticsActions.RequestFocus)
        // Holds DirectionCenter for 1000 ms of event time, a long press, which must toggle the
        // favourite without opening the channel.
        card.performKeyInput { keyDown(Key.DirectionCenter); advanceEventTime(1_000); keyUp(Key.DirectionCenter) }
        compose.waitForText("Favoritos")
        card.assert(hasText("★"))
        assertEquals(setOf(live(102)), AppPreferences.favoriteLiveUrls(app))
        // A null player item proves the hold did not open the channel.
        assertNull(vm.state.value.playerItem)
        // The guard holds opens for 900 ms after the release; then OK opens the channel.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        card.performSemanticsAction(SemanticsActions.RequestFocus)
        card.performKeyInput { pressKey(Key.DirectionCenter) }
        // A short press after the guard has passed opens the same channel.
        assertEquals(live(102), vm.state.value.playerItem?.url)
    }

    @Test
    fun adultCategoryStaysLockedOnAWrongPinAndOpensOnTheRightOne() {
        openList("Canais", "Adultos +18")
        category("Adultos +18", 1).performClick()
        compose.waitForText("Categoria bloqueada")
        // 0000 is a wrong PIN; the category must stay closed, and its channel must not appear.
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitForText("Senha incorreta.")
        compose.onNodeWithText("Canal Adulto 1").assertDoesNotExist()
        // 1234 is the account's parent PIN, the value DataTest reads from the panel login.
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitForText("Canal Adulto 1")
    }

    @Test
    fun aMovieOpensItsDetail() {
        openList("Filmes", "Missão Final")
        compose.onNodeWithText("Missão Final").performClick()
        compose.waitForText("▶  Assistir")
        // Opening the detail also sets the selected item in the view model.
        assertEquals("Missão Final", vm.state.value.selectedItem?.name)
    }
}
