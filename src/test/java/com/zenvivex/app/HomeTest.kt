/*
 * Drives MainActivity, logged in through ANA_MAC, across the home screen and its settings dialog.
 * Each check looks at what Compose shows and also at the view model's state, app preferences,
 * files and the stub servers' JSON data. Every test resets the stubs, then calls home(), which
 * launches the app, waits for the customer name, takes the activity's PortalViewModel and waits
 * for catalog items; vm is readable only after that. settings() opens the dialog and clicks one
 * entry by label. waitFor and waitForToast poll while draining the main looper, because the app's
 * results come back from IO threads.
 */
package com.zenvivex.app

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.ListFormat
import com.zenvivex.app.ui.AppPreferences
import com.zenvivex.app.ui.PortalViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The home screen, its lists and its settings dialog, from MainActivity with the stand-ins. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    /**
     * An empty rule starts no activity: launchApp does, and the rule then finds that activity's
     * Compose hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned inside home(); touching it before home() runs makes lateinit throw.
     */
    private lateinit var vm: PortalViewModel

    /**
     * Each test starts from the pristine data and an empty request log, so request and panel-data
     * asserts see only its own work.
     */
    @Before fun setUp() = Stubs.reset()

    // Ends idle: main-looper work left queued is wiped after the test and stalls Compose in the next one.
    @After fun settle() = compose.waitForIdle()

    private fun home() {
        // Writing ANA_MAC before launch makes the silent MAC login land on the registered
        // customer's home.
        val scenario = launchApp(ANA_MAC)
        compose.waitForText("Ana Souza")
        // The provider on the activity returns the PortalViewModel the screen already uses rather
        // than a fresh one.
        scenario.onActivity { vm = ViewModelProvider(it)[PortalViewModel::class.java] }
        // The customer name can show before the catalog has loaded, and tests read items straight
        // after home().
        waitFor { vm.state.value.items.isNotEmpty() }
    }

    /** Waits on the app's state, letting the main looper run the results of its IO threads. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The performScrollTo is needed because lower entries of the dialog can sit outside the
     * visible area, and clicking an unplaced node fails.
     */
    private fun settings(button: String) {
        compose.onNodeWithText("Configurações").performClick()
        compose.waitForText(button)
        compose.onNodeWithText(button).performScrollTo().performClick()
    }

    /**
     * Only the latest toast is compared, so the wait passes once the expected text is the most
     * recent one shown.
     */
    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Reads the parentPin the panel data keeps for an account id; first throws if no account has
     * that id.
     */
    private fun anaPin(id: String): String {
        val accounts = Stubs.data().getJSONObject("panel").getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }.first { it.getString("id") == id }.getString("parentPin")
    }

    @Test
    fun homeShowsPanelCustomerAndOpensEachList() {
        home()
        // The expiry date, the MAC and the DNS line all come from the panel account the MAC logged
        // into.
        compose.onNodeWithText("31/12/2035").assertExists()
        compose.onNodeWithText(ANA_MAC).assertExists()
        compose.onNodeWithText("DNS: 127.0.0.1").assertExists()
        // Each pair is a home tile and a text its list shows; back must bring home back before the
        // next tile is clicked.
        for ((tile, shown) in listOf("Canais" to "Notícias", "Filmes" to "Ação", "Séries" to "Séries Brasileiras")) {
            compose.onNodeWithText(tile).performClick()
            compose.waitForText(shown)
            Espresso.pressBack()
            compose.waitForText("Ana Souza")
        }
    }

    @Test
    fun listFormatReloadsTheCatalogInThatFormat() {
        home()
        // A local function so each call re-reads the state and sees the catalog after the reload.
        fun liveUrl() = vm.state.value.items.first { it.type == ContentType.LIVE }.url
        assertTrue(liveUrl().endsWith(".ts"))
        settings("HLS (.m3u8)")
        // Both conditions together pass only once a reload has finished and produced HLS URLs, not
        // while the old list is still in place.
        waitFor { !vm.state.value.isCatalogLoading && liveUrl().endsWith(".m3u8") }
        assertEquals(ListFormat.HLS, AppPreferences.listFormat(app))
    }

    @Test
    fun newParentalPinIsSavedAndSentToThePanel() {
        home()
        settings("Senha parental")
        compose.waitForText("Senha atual: 1234")
        // Two digits are too short, so Salvar stays disabled; the replacement then sets the whole
        // four-digit PIN.
        compose.onNode(hasSetTextAction()).performTextInput("43")
        compose.onNodeWithText("Salvar").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("4321")
        compose.onNodeWithText("Salvar").performClick()
        waitForToast("Senha parental sincronizada com o painel.")
        // Only the logged-in account acc-ana gets 4321, while acc-ana-dns keeps 5678, so the PIN
        // goes to one account only.
        assertEquals("4321", anaPin("acc-ana"))
        assertEquals("5678", anaPin("acc-ana-dns"))
        assertEquals("4321", AppPreferences.parentalPin(app))
        assertEquals("4321", vm.state.value.parentPin)
    }

    @Test
    fun resetMacShowsAndRegistersANewMac() {
        home()
        settings("Redefinir MAC")
        val mac = vm.state.value.mac
        // The message argument prints the MAC on failure; the regex wants six uppercase hex pairs
        // joined by colons, and the MAC must differ from the launch one.
        assertTrue(mac, Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac) && mac != ANA_MAC)
        compose.waitForText(mac)
        // Registration with the panel happens in the background, so this polls until the panel's
        // macs object has the new key.
        waitFor { Stubs.data().getJSONObject("panel").getJSONObject("macs").has(mac) }
        // The new MAC goes into the same "device" preference launchApp writes, so a later start
        // uses it.
        assertEquals(mac, app.getSharedPreferences("device", Context.MODE_PRIVATE).getString("app_mac", null))
    }

    @Test
    fun choosingAServerLogsInAgainWithItsServerId() {
        home()
        settings("Servidores")
        compose.waitForText("Servidor 2 (DNS)")
        compose.onNodeWithText("Servidor 2 (DNS)").performClick()
        compose.waitForText("DNS: xtream.zenvivex.test")
        val state = vm.state.value
        // Server 2 keeps the customer name but brings its own serverId and PIN, which shows a
        // second login took place.
        assertEquals(listOf("srv-2", "Ana Souza", "5678"), listOf(state.serverId, state.customerName, state.parentPin))
        // The new account's list comes through the panel's DNS name.
        waitFor { vm.state.value.items.firstOrNull()?.url.orEmpty().startsWith("http://xtream.zenvivex.test:") }
    }

    @Test
    fun updateAsksForInstallPermissionThenRefusesAPackageNotSignedLikeTheApp() {
        home()
        settings("Atualizar aplicativo")
        waitForToast("Autorize a instalação por esta fonte e tente atualizar novamente.")
        // Robolectric starts without install permission, so the first click opens the
        // unknown-sources settings screen; reading nextStartedActivity also consumes it for the
        // null check below.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // With permission granted, the second click goes on to download the package.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Atualizar aplicativo").performClick()
        waitForToast("Atualização recusada: assinatura do pacote não confere com o aplicativo.")
        // The package was downloaded, then refused: the file is gone and no installer activity was
        // started.
        assertTrue("GET /downloads/app-update.apk" in Stubs.requests())
        assertFalse(File(app.cacheDir, "updates/zenvivex-update.apk").exists())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun clearHistoryThenRepairEmptiesHistoryAndCatalogCache() {
        home()
        val url = vm.state.value.items.first().url
        // Marks one channel watched so the clear has history to empty.
        AppPreferences.markLiveWatched(app, url)
        settings("Limpar histórico")
        assertEquals(listOf<String>(), AppPreferences.recentLiveUrls(app))
        assertEquals("", AppPreferences.lastLiveUrl(app))
        val cache = File(app.filesDir, "catalog_cache")
        // Loading the catalog wrote cache files; they must exist before repair for their removal
        // to mean anything.
        assertTrue(cache.list().orEmpty().isNotEmpty())
        // repairApp ends the process 900 ms later (Robolectric's clock): checked before, never idled past it.
        compose.onNodeWithText("Reparar aplicativo").performScrollTo().performClick()
        // Checked right after the click, with no idling, so the 900 ms process end has not run
        // yet.
        assertFalse(cache.exists())
        assertTrue(vm.state.value.items.isEmpty())
        assertEquals("Reparo concluído. Fechando aplicativo.", ShadowToast.getTextOfLatestToast())
    }
}
