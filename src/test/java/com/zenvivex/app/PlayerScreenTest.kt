/*
 * Plays titles through MainActivity and checks what follows: the stream requests, resuming past a
 * minute, focus after back, switching to another variant, the reconnect notice, subtitle search
 * and the next episode. Robolectric decodes nothing, so tests move time with
 * ShadowSystemClock.advanceBy inside waitUntil loops, seek or report an end on the screen's
 * ExoPlayer through withPlayer, and edit the stub data so streams fail, go off air or change type.
 * Each test assigns app right at launch, because tearDown closes it.
 */
package com.zenvivex.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.data.ListFormat
import com.zenvivex.app.ui.AppPreferences
import com.zenvivex.app.ui.MovieUserData
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/**
 * The player. Robolectric's ExoPlayer fetches the streams from the stand-in but decodes
 * nothing, so positions and the end of a stream are set on the screen's ExoPlayer (see PlayUi.kt).
 */
@RunWith(AndroidJUnit4::class)
class PlayerScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * lateinit: a test that failed before assigning it would make tearDown throw as well.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() = Stubs.reset()

    @After fun tearDown() = app.close()

    /**
     * Goes home, then to Filmes, the title and its details, presses play and waits for the player
     * overlay's subtitle button.
     */
    private fun playMissaoFinal() {
        compose.openTitle("Filmes", "Missão Final")
        compose.waitForText("▶  Assistir")
        compose.onNodeWithText("▶  Assistir").performClick()
        compose.waitForText("Buscar legenda")
    }

    @Test
    fun movieStreamsItsUrlAndProgressPastAMinuteIsResumedByContinue() {
        app = launchApp(ANA_MAC)
        playMissaoFinal()
        compose.waitForRequest("GET /movie/ana/ana123/201.mp4")
        // Once the details screen has gone, the only node with the title is the overlay's.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Missão Final").fetchSemanticsNodes().size == 1 } // the overlay's title
        // 90 000 ms is past one minute, the threshold the test's name gives for resuming.
        app.withPlayer { it.seekTo(90_000) }
        val movie = app.portalState().playerItem!!
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The position is saved asynchronously, so this polls until the stored value is 90 000 ms.
        compose.waitUntil(10_000) { MovieUserData.watchedPosition(context, movie) == 90_000L }

        // The first Back only moves focus out of the overlay's play button (Compose's focus exit to
        // the player's focusable root); the second reaches the screen's BackHandler.
        Espresso.pressBack()
        Espresso.pressBack()
        compose.waitForText("↻  Continuar")
        // One second is enough to clear the 900 ms block.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // the player's back blocks opening for 900 ms
        compose.onNodeWithText("↻  Continuar").performClick()
        // 90 000 ms shown as minutes and seconds is 01:30, proving playback resumed at the saved
        // point.
        compose.waitForText("01:30")
    }

    @Test
    fun backFromAChannelFocusesItInTheList() {
        app = launchApp(ANA_MAC)
        compose.openTitle("Canais", "Canal Notícias HD")
        compose.waitForRequest("GET /live/ana/ana123/101.ts")
        Espresso.pressBack()
        compose.waitForText("Canais ao vivo")
        // Matches a node that carries the channel's text and has focus at the same time.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Canal Notícias HD") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aChannelWhoseUrlFailsMovesToItsNextVariant() {
        app = launchApp(ANA_MAC)
        compose.openTitle("Canais", "Canal Notícias HD")
        compose.waitForRequest("GET /live/ana/ana123/101.ts") // answers 404 (failFirst)
        // ExoPlayer's retries and the screen's buffering watch count SystemClock time.
        compose.waitUntil(20_000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            "GET /live/ana/ana123/101.m3u8" in Stubs.requests()
        }
    }

    @Test
    fun aLiveChannelThatPlaysAgainAfterReconnectingDropsTheReconnectNotice() {
        // The HLS format makes the channel's variants .m3u8 ones, which the buffering watch then
        // times.
        AppPreferences.setListFormat(ApplicationProvider.getApplicationContext(), ListFormat.HLS)
        // Sets offAir on the second live entry; its removal below lets the channel play again.
        Stubs.edit { it.getJSONObject("xtream").getJSONArray("live").getJSONObject(1).put("offAir", true) }
        app = launchApp(ANA_MAC)
        compose.openTitle("Canais", "Canal Notícias HD")
        // Each .m3u8 variant buffers for over 8 s, the others fail; after the last one the channel reconnects.
        compose.waitUntil(20_000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            compose.onAllNodesWithText("Reconectando canal...").fetchSemanticsNodes().isNotEmpty()
        }
        // With the flag gone, the next reconnect plays, and the notice must then disappear.
        Stubs.edit { it.getJSONObject("xtream").getJSONArray("live").getJSONObject(1).remove("offAir") }
        compose.waitUntil(20_000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            compose.onAllNodesWithText("Reconectando canal...").fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun subtitleSearchSaysWhenNoPortugueseOneExistsAndHandsTheFoundLinkToThePlayer() {
        // The movie is served as MP3 here: without decoders it loads and plays silently instead of
        // failing, so the overlay shows the subtitle notices rather than a playback error.
        Stubs.edit { it.getJSONObject("media").put("progressive", it.getJSONObject("media").getJSONObject("hlsSegment")) }
        app = launchApp(ANA_MAC)
        playMissaoFinal()
        var portuguese: Any? = null
        // JSONArray.remove returns the removed item, kept here to put back later.
        Stubs.edit { portuguese = it.getJSONObject("subtitles").getJSONArray("items").remove(0) } // only English is left
        compose.onNodeWithText("Buscar legenda").performClick()
        compose.waitForText("Nenhuma legenda em portugues foi encontrada.")

        // Appends the Portuguese entry again, so the next search finds it.
        Stubs.edit { it.getJSONObject("subtitles").getJSONArray("items").put(portuguese as JSONObject) }
        compose.onNodeWithText("Buscar legenda").performClick()
        compose.waitForText("Trocar legenda")
        // singleOrNull gives null unless there is exactly one subtitle configuration, and then
        // toString yields "null", which fails the check below with that value shown.
        val subtitle = app.withPlayer { it.currentMediaItem?.localConfiguration?.subtitleConfigurations?.singleOrNull()?.uri.toString() }
        assertTrue(subtitle, subtitle!!.endsWith("/files/Missao.Final.2021.pt-BR.srt"))
    }

    @Test
    fun theNextEpisodePlaysAtAnEpisodesEnd() {
        app = launchApp(ANA_MAC)
        compose.openTitle("Séries", "Minha Série")
        compose.waitForText("2 temporada(s)")
        // A substring match, because the season selector's label holds more than "Temporada".
        compose.onNodeWithText("Temporada", substring = true).performClick()
        compose.waitForText("Minha Série S01E03")
        compose.onNodeWithText("Minha Série S01E03").performClick()
        compose.waitForRequest("GET /series/ana/ana123/3103.mp4")
        // Ending S01E03 must start the first episode of season 2 (id 3201), so the app moves
        // across the season boundary.
        app.withPlayer { it.reportEnded() }
        compose.waitForRequest("GET /series/ana/ana123/3201.mp4")
        compose.waitForText("Minha Série S02E01")
    }
}
