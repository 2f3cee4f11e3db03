package com.zenvivex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1 and the shell: the silent MAC login goes home, and back from a list returns home. */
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
}
