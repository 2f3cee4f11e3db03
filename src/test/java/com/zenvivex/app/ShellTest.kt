/*
 * Checks the shell's navigation after the silent MAC login. One test makes sure a registered MAC
 * reaches home and that back from a list returns there. The other makes sure a login still in
 * flight when the activity is recreated runs again and ends on home.
 */
package com.zenvivex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.data.PanelConfig
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The shell: the silent MAC login goes home, also after a recreation, and back from a list returns home. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = Stubs.reset()

    @Test
    fun registeredMacLandsOnHomeAndBackFromAListReturnsHome() {
        launchApp(ANA_MAC)
        compose.waitForText("Ana Souza")
        compose.onNodeWithText("Canais").performClick()
        compose.waitForText("Canais ao vivo")
        Espresso.pressBack()
        compose.waitForText("Ana Souza")
        compose.onNodeWithText("Filmes").assertExists()
    }

    @Test
    fun aSilentLoginCutByARecreationRunsAgainAndGoesHome() {
        // use closes the scenario when the block ends, even if a wait fails.
        launchApp(ANA_MAC).use { app ->
            // The config is in and the silent login under way: the stand-ins stop so that it is still
            // running when the activity is recreated.
            compose.waitUntil(10_000) { app.portalState().let { it.config != PanelConfig() && it.isLoading } }
            // SIGSTOP freezes the stub process, so the login request cannot finish during the
            // recreation; SIGCONT after it lets the rerun get its answer.
            Stubs.hold(true)
            app.recreate()
            Stubs.hold(false)
            compose.waitForText("Ana Souza")
        }
    }
}
