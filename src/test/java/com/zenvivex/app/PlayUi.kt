/*
 * Helpers that let player tests reach a title by clicks, wait for a request at the stubs, and read
 * the activity's view model state or ExoPlayer from the test thread. portalState and withPlayer
 * run their work inside onActivity on the main thread and copy the result out through a local
 * variable. reportEnded makes up for the end of playback that Robolectric never reaches.
 */
package com.zenvivex.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.zenvivex.app.ui.PortalState
import com.zenvivex.app.ui.PortalViewModel

/** Home → a tile ("Filmes", "Séries", "Canais") → a title of its first category, by clicks. */
internal fun ComposeTestRule.openTitle(tile: String, title: String) {
    waitForText("Ana Souza")
    onNodeWithText(tile).performClick()
    waitForText(title)
    onNodeWithText(title).performClick()
}

/**
 * Polls the request log for up to 20 s until the exact "METHOD path" line appears.
 */
internal fun ComposeTestRule.waitForRequest(line: String) = waitUntil(20_000) { line in Stubs.requests() }

/** The state of the activity's PortalViewModel (the one AppRoot made). */
internal fun ActivityScenario<MainActivity>.portalState(): PortalState {
    var state: PortalState? = null
    onActivity { state = ViewModelProvider(it)[PortalViewModel::class.java].state.value }
    // The !! holds because onActivity runs the block synchronously before it returns.
    return state!!
}

/** Runs [block] on the main thread with the ExoPlayer that PlayerScreen handed to its PlayerView. */
internal fun <T> ActivityScenario<MainActivity>.withPlayer(block: (ExoPlayer) -> T): T? {
    // Depth-first search from the given view; the first PlayerView found wins.
    fun find(view: View): PlayerView? = view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    var result: T? = null
    // result stays null when there is no PlayerView or its player is not an ExoPlayer.
    onActivity { activity -> (find(activity.window.decorView)?.player as? ExoPlayer)?.let { result = block(it) } }
    return result
}

/**
 * Under Robolectric no stream plays to its end (no decoders, SystemClock stands still): the end is
 * told to the player's listeners (the screen's own Player.Listener among them) as ExoPlayer tells it.
 */
internal fun ExoPlayer.reportEnded() {
    @Suppress("UNCHECKED_CAST")
    val listeners = javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(this) as ListenerSet<Player.Listener>
    // sendEvent delivers the STATE_ENDED change to every registered listener at once.
    listeners.sendEvent(Player.EVENT_PLAYBACK_STATE_CHANGED) { it.onPlaybackStateChanged(Player.STATE_ENDED) }
}
