/*
 * Exercises PortalViewModel, the M3U parser and FixedDnsResolver directly, with no UI, against the
 * Stubs servers whose addresses come from system properties. portal stores a MAC in the device
 * preferences and builds a settled view model. settle keeps idling the main looper until every
 * child job of viewModelScope has ended, so each check reads final state. login runs one of the
 * view model's login calls with a callback that only records success. Stubs.edit changes server
 * data mid-test, and a fresh portal then shows how login reacts to encoded passwords, a removed
 * list or refusals.
 */
package com.zenvivex.app

import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvivex.app.data.AppNetwork
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.FixedDnsResolver
import com.zenvivex.app.data.ListFormat
import com.zenvivex.app.data.LoginMode
import com.zenvivex.app.data.M3uParser
import com.zenvivex.app.data.PlaylistItem
import com.zenvivex.app.data.ServerOption
import com.zenvivex.app.ui.PortalViewModel
import com.zenvivex.app.ui.TmdbClient
import java.net.URLEncoder
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The data layer and the custom DNS through PortalViewModel and PanelApi against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    /**
     * Required system properties: !! fails construction of the test class when one is missing.
     * dnsHost is the DNS server the app is expected to switch to.
     */
    private val dnsHost = System.getProperty("stubs.dnsHost")!!
    /**
     * The panel base URL, used to build the expected image proxy URLs.
     */
    private val panel = System.getProperty("zenvivex.panelBaseUrl")!!

    @Before fun setUp() = Stubs.reset()

    /**
     * Each pass runs all pending main-looper tasks, since Robolectric runs them only when idled,
     * and then tests the condition. It sleeps 20 ms between passes, and once timeoutMs has passed,
     * check throws IllegalStateException.
     */
    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Waits until every coroutine the view model launched (login, catalog, servers...) has ended. */
    private fun PortalViewModel.settle(): PortalViewModel = apply {
        // Only direct children of the scope's job are checked: any active one keeps the loop
        // going, and a scope with none settles at once.
        waitFor { viewModelScope.coroutineContext.job.children.none { it.isActive } }
    }

    /** A fresh view model on [mac], its panel config loaded. */
    private fun portal(mac: String): PortalViewModel {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit writes synchronously, so the MAC is stored before PortalViewModel is built.
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("app_mac", mac).commit()
        return PortalViewModel(context).settle()
    }

    /**
     * action runs with the view model as receiver and gets a callback that only sets reached. A
     * refused login therefore returns false and leaves its message in state.
     */
    private fun PortalViewModel.login(action: PortalViewModel.(() -> Unit) -> Unit): Boolean {
        var reached = false
        action(this) { reached = true }
        settle()
        return reached
    }

    /**
     * Images go through the panel's /api/image route with the original URL form-encoded, e.g. :
     * becomes %3A and / becomes %2F.
     */
    private fun image(url: String) = "$panel/api/image?url=" + URLEncoder.encode(url, "UTF-8")

    @Test
    fun configAndMacLoginLoadTheXtreamCatalogInServerOrder() {
        val portal = portal(ANA_MAC)
        assertEquals(LoginMode.BOTH, portal.state.value.config.loginMode)
        assertEquals("Suporte: (11) 99999-0000", portal.state.value.config.homeSupportMessage)
        // After the config loads, the network DNS in use must be the panel's DNS host.
        assertEquals(dnsHost, AppNetwork.currentNetworkDns())
        assertTrue(Stubs.requests().contains("POST /api/register-mac"))

        assertTrue(portal.login { loginWithMac(it) })
        val state = portal.state.value
        // Customer name, expiry, server id and parent PIN all come from the panel account after a
        // MAC login.
        assertEquals(listOf("Ana Souza", "31/12/2035", "srv-1", "1234"), listOf(state.customerName, state.expiresAt, state.serverId, state.parentPin))
        assertEquals(listOf("srv-1", "srv-2"), state.servers.map { it.serverId })
        val byType = state.items.groupBy { it.type }
        val live = byType.getValue(ContentType.LIVE)
        assertEquals(
            listOf("Canal Notícias HD", "Jornal 24h", "Esporte Total", "Futebol Clube TV", "Desenhos Kids", "Canal Adulto 1"),
            live.map { it.name }
        )
        // Groups are the server's category names, following the channels' server order.
        assertEquals(listOf("Notícias", "Notícias", "Esportes", "Esportes", "Infantil", "Adultos +18"), live.map { it.group })
        assertEquals("${Stubs.xtream}/live/ana/ana123/101.ts", live[0].url)
        assertEquals("noticias.br", live[0].epgChannelId)
        assertEquals(image("${Stubs.xtream}/images/ch-101.png"), live[0].logo)
        val movies = byType.getValue(ContentType.MOVIE)
        assertEquals(listOf("Ação", "Ação", "Comédia"), movies.map { it.group })
        assertEquals("${Stubs.xtream}/movie/ana/ana123/202.mkv", movies[1].url)
        // Rating and added time stay as the server's raw strings, not parsed numbers.
        assertEquals(listOf("7.8", "1714600100"), listOf(movies[0].rating, movies[0].addedAt))
        val series = byType.getValue(ContentType.SERIES)
        assertEquals(listOf("Minha Série" to "Séries Brasileiras", "Detetives do Porto" to "Séries Internacionais"), series.map { it.name to it.group })
        // Series carry a series: pseudo-URL instead of a stream address, so their details need a
        // separate lookup.
        assertTrue(series[0].url.startsWith("series:"))
        // A series' details come from get_series_info (the list has no year or director).
        val details = runBlocking { TmdbClient.detailsFor(series[0]) }
        assertEquals(listOf("2022", "Carlos Tavares"), listOf(details.year, details.director))

        // The live URL follows the list format: HLS reloads the catalog with .m3u8 channels.
        portal.updateListFormat(ListFormat.HLS)
        // settle waits for the reload that updateListFormat starts. Live channels change to .m3u8,
        // while movie 201 keeps its own .mp4 extension.
        portal.settle()
        assertEquals("${Stubs.xtream}/live/ana/ana123/101.m3u8", portal.state.value.items.first().url)
        assertEquals("${Stubs.xtream}/movie/ana/ana123/201.mp4", portal.state.value.items.first { it.type == ContentType.MOVIE }.url)

        // A password with URL-reserved characters reaches player_api.php encoded.
        Stubs.edit {
            // Changes both the server password and the playlist URL the panel hands out. The URL
            // gets the encoded form, so the fresh login below only finds the three movies if
            // a&b+c%d is sent encoded.
            it.getJSONObject("xtream").getJSONArray("users").getJSONObject(0).put("password", "a&b+c%d")
            val account = it.getJSONObject("panel").getJSONArray("accounts").getJSONObject(0)
            account.put("playlistUrl", account.getString("playlistUrl").replace("ana123", URLEncoder.encode("a&b+c%d", "UTF-8")))
        }
        val reserved = portal(ANA_MAC)
        assertTrue(reserved.login { loginWithMac(it) })
        assertNull(reserved.state.value.catalogError)
        assertEquals(3, reserved.state.value.items.count { it.type == ContentType.MOVIE })
    }

    @Test
    fun credentialsLoginAndThePanelsRefusals() {
        // For this MAC, credential logins are checked first, then a MAC login the panel refuses.
        val portal = portal("02:1A:79:00:00:0E")
        // Each refusal returns false and leaves a distinct panel message in state.error: wrong
        // password, expired client, unknown MAC.
        assertFalse(portal.login { loginWithCredentials("demo", "errada", it) })
        assertEquals("Usuário e senha incorretos.", portal.state.value.error)
        assertFalse(portal.login { loginWithCredentials("vencido", "vencido123", it) })
        assertEquals("Cliente vencido.", portal.state.value.error)
        assertFalse(portal.login { loginWithMac(it) })
        assertEquals("MAC não cadastrado no painel.", portal.state.value.error)

        // A good login clears the earlier error and loads the catalog.
        assertTrue(portal.login { loginWithCredentials("demo", "demo123", it) })
        assertEquals(listOf("Cliente Demo", "Sem vencimento"), listOf(portal.state.value.customerName, portal.state.value.expiresAt))
        assertNull(portal.state.value.error)
        assertTrue(portal.state.value.items.isNotEmpty())

        // A second MAC whose client is blocked, refused at MAC login.
        val blocked = portal("02:1A:79:00:00:04")
        assertFalse(blocked.login { loginWithMac(it) })
        assertEquals("Cliente bloqueado no painel.", blocked.state.value.error)
    }

    @Test
    fun plainM3uListLoadsAndComesBackFromTheCacheWhenTheListIsGone() {
        // This MAC's playlist URL points at a plain M3U file under /lists rather than the player
        // API.
        val first = portal("02:1A:79:00:00:02")
        assertTrue(first.login { loginWithMac(it) })
        val items = first.state.value.items
        assertEquals(
            listOf(ContentType.LIVE, ContentType.LIVE, ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES),
            items.map { it.type }
        )
        assertEquals(
            PlaylistItem("Canal Notícias HD", "${Stubs.xtream}/live/lista/lista123/101.ts", image("${Stubs.xtream}/images/ch-101.png"), "Notícias", ContentType.LIVE, "noticias.br"),
            items[0]
        )
        // Groups come from each entry's group-title, in list order.
        assertEquals(listOf("Adultos +18", "Filmes", "Séries"), items.drop(2).map { it.group })

        // With the list removed, the second login's fetch fails. The items must then come back
        // unchanged, with no catalogError, which points to the cached copy.
        Stubs.edit { it.getJSONObject("xtream").getJSONObject("plainLists").remove("plain.m3u") }
        val again = portal("02:1A:79:00:00:02")
        assertTrue(again.login { loginWithMac(it) })
        // Both logins requested the list, so the second result was not reached by skipping the
        // request.
        assertEquals(2, Stubs.requests().count { it == "GET /lists/plain.m3u" })
        assertEquals(items, again.state.value.items)
        assertNull(again.state.value.catalogError)
        assertTrue(again.state.value.playlistUrl.endsWith("/lists/plain.m3u"))
    }

    @Test
    fun customDnsResolvesTheServerHostAndLoadsItsCatalog() {
        // The port is everything after the last colon of the Xtream base URL.
        val port = Stubs.xtream.substringAfterLast(":")
        // The custom DNS maps xtream.zenvivex.test to loopback, and an unknown name gives an empty
        // list rather than an exception.
        assertEquals(listOf("127.0.0.1"), FixedDnsResolver.resolveAddresses("xtream.zenvivex.test", dnsHost).map { it.hostAddress })
        assertEquals(emptyList<Any>(), FixedDnsResolver.resolveAddresses("outro.zenvivex.test", dnsHost))
        val raw = "http://xtream.zenvivex.test:$port/get.php?username=ana&password=ana123"
        // resolveUrl swaps only the host for its resolved address, keeping port, path and query.
        // hostHeaderFor returns the original host:port for the Host header.
        val resolved = FixedDnsResolver.resolveUrl(raw, listOf(dnsHost))
        assertEquals("http://127.0.0.1:$port/get.php?username=ana&password=ana123", resolved)
        assertEquals("xtream.zenvivex.test:$port", FixedDnsResolver.hostHeaderFor(raw, resolved))

        // Custom DNS: Ana's account on srv-2 has a playlist URL on a host name only the panel's DNS knows.
        val portal = portal(ANA_MAC)
        // selectServer logs in on srv-2, whose DNS name and parent PIN differ from srv-1's.
        assertTrue(portal.login { selectServer(ServerOption("srv-2"), it) })
        val state = portal.state.value
        assertEquals(listOf("srv-2", "xtream.zenvivex.test", "5678"), listOf(state.serverId, state.dnsName, state.parentPin))
        assertNull(state.catalogError)
        // Item URLs keep the host name as written, and the catalog still loaded fully with no
        // error.
        assertEquals("http://xtream.zenvivex.test:$port/live/ana/ana123/101.ts", state.items.first().url)
        assertEquals(3, state.items.count { it.type == ContentType.MOVIE })
    }

    @Test
    fun m3uParserReadsAttributesAndInfersTypes() {
        // The input covers quoted, single-quoted and unquoted attributes, the literal null, a
        // missing group, and a bare URL line with no #EXTINF.
        val items = M3uParser().parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="a.br" tvg-name="null" tvg-logo="null" logo=http://x/a.png group-title='Notícias',Canal A
            http://h/live/u/p/1
            #EXTINF:-1 tvg-name='Filme B' stream_icon="http://x/b.png" group-title="Cinema",B
            http://h/u/p/2.mp4?token=1
            #EXTINF:-1 group-title="Temporada 1",Episódio C
            http://h/u/p/3
            #EXTINF:-1 group-title="Series",Canal D
            http://h/u/p/4.ts
            #EXTINF:-1,Filme E
            http://h/movie/u/p/5
            http://h/series/u/p/6.mp4
            """.trimIndent()
        )
        // The bare URL line takes its last path segment, 6.mp4, as its name.
        assertEquals(listOf("Canal A", "Filme B", "Episódio C", "Canal D", "Filme E", "6.mp4"), items.map { it.name })
        // tvg-logo="null" counts as no logo, so Canal A takes the unquoted logo attribute, while
        // Filme B takes stream_icon.
        assertEquals(listOf("http://x/a.png", "http://x/b.png", null, null, null, null), items.map { it.logo })
        // group-title accepts either quote style, and an entry without one falls into Sem
        // categoria.
        assertEquals(listOf("Notícias", "Cinema", "Temporada 1", "Series", "Sem categoria", "Sem categoria"), items.map { it.group })
        // Only tvg-id sets the EPG channel id.
        assertEquals(listOf("a.br", null, null, null, null, null), items.map { it.epgChannelId })
        // The cases show the inference: /series/ gives SERIES even with a .mp4 ending. A Temporada
        // group gives SERIES, while /movie/ or .mp4 gives MOVIE, and a group named Series alone
        // leaves the .ts Canal D as LIVE.
        assertEquals(
            listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES, ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES),
            items.map { it.type }
        )
    }
}
