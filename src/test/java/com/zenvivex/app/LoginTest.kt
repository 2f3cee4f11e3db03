/*
 * Sets the panel config's loginMode, launches with an unregistered MAC and checks which login
 * screen appears and how it behaves. panelConfig edits panel.config in the stub data, which the
 * stubs read on every request, so it has to run before launchApp. The MAC test links the MAC in
 * the data partway through so the retry can succeed. The credentials test walks the login button's
 * enabled state through empty, partial and full input, then a refused and an accepted password.
 */
package com.zenvivex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.ui.PortalViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The login screens the panel's login mode picks, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Absent from the panel's macs at reset, so every MAC login is refused until a test links it.
     */
    private val newMac = "02:1A:79:00:00:0E"

    @Before fun setUp() = Stubs.reset()

    /**
     * Hands the test the panel.config object of the stub data; Stubs.edit writes the change back
     * to disk.
     */
    private fun panelConfig(change: (JSONObject) -> Unit) = Stubs.edit { change(it.getJSONObject("panel").getJSONObject("config")) }

    @Test
    fun macModeShowsTheMacAndSupportMessageAndRetriesOnceAnErrorIsShown() {
        panelConfig { it.put("loginMode", "mac").put("supportMessage", "Fale com a revenda: (11) 5555-0000") }
        val scenario = launchApp(newMac)
        compose.waitForText("MAC DO APLICATIVO")
        compose.onNodeWithText(newMac).assertExists()
        compose.onNodeWithText("Fale com a revenda: (11) 5555-0000").assertExists()
        // The request log shows that the silent login did reach the panel even though no error is
        // shown.
        assertTrue(Stubs.requests().contains("POST /api/auth"))
        // The silent MAC login at start hides the panel's refusal: no error line, no retry button.
        compose.onNodeWithText("MAC não cadastrado no painel.").assertDoesNotExist()
        compose.onNodeWithText("Conta indisponível").assertDoesNotExist()
        compose.onNodeWithText("Entrar").assertDoesNotExist()

        // A non-silent MAC login shows the refusal and the retry button, which logs in once the panel links the MAC.
        scenario.onActivity { ViewModelProvider(it)[PortalViewModel::class.java].loginWithMac {} }
        compose.waitForText("MAC não cadastrado no painel.")
        // Links newMac to acc-demo, so the retry button, labelled "Conta indisponível", now logs
        // in to that demo customer.
        Stubs.edit { it.getJSONObject("panel").getJSONObject("macs").put(newMac, JSONObject().put("accounts", JSONArray().put("acc-demo"))) }
        compose.onNodeWithText("Conta indisponível").performClick()
        compose.waitForText("Cliente Demo")
    }

    @Test
    fun credentialsModeNeedsBothFieldsRefusesAWrongPasswordAndGoesHome() {
        panelConfig { it.put("loginMode", "credentials") }
        launchApp(newMac)
        compose.waitForText("Entrar")
        compose.onNodeWithText(newMac).assertExists()
        compose.onNodeWithText("MAC DO APLICATIVO").assertDoesNotExist()
        // Fields are found by position: the first editable node is the user, the second the
        // password.
        val user = compose.onAllNodes(hasSetTextAction())[0]
        val password = compose.onAllNodes(hasSetTextAction())[1]
        // The button stays disabled until both fields hold text, as the three asserts around the
        // typing show.
        compose.onNodeWithText("Entrar").assertIsNotEnabled()
        user.performTextInput("demo")
        compose.onNodeWithText("Entrar").assertIsNotEnabled()
        password.performTextInput("errada")
        compose.onNodeWithText("Entrar").assertIsEnabled().performClick()
        compose.waitForText("Usuário e senha incorretos.")

        // The form comes back from the "Verificando cadastro..." splash that covers every login, its fields
        // emptied if the splash had time to show: type both again.
        user.performTextClearance()
        password.performTextClearance()
        compose.onNodeWithText("Entrar").assertIsNotEnabled()
        user.performTextInput("demo")
        password.performTextInput("demo123")
        compose.onNodeWithText("Entrar").performClick()
        compose.waitForText("Cliente Demo")
        // A count of zero means no "Entrar" node exists anywhere, so the login form is gone once
        // home shows.
        assertEquals(0, compose.onAllNodesWithText("Entrar").fetchSemanticsNodes().size)
    }
}
