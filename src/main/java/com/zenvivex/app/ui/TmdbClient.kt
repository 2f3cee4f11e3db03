/*
 * Fetches catalog details (synopsis, year, rating, genre, director, backdrop, poster) and a short
 * cast list for a playlist item. It tries several sources in turn: an Xtream Codes player_api
 * endpoint, the panel's /api/vod-info, the item's own fields and a TMDB search. Every request goes
 * through readJson, a GET with short timeouts that must return a JSON object. Network or parse
 * errors are caught per source, so a failing source yields null and the next is tried. Detail
 * image URLs are routed through the panel's /api/image via proxyImage, while cast photos point
 * straight at TMDB.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.BuildConfig
import com.zenvivex.app.data.AppNetwork
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no mutable state; the one Json instance is shared by every readJson call.
 */
object TmdbClient {
    /**
     * Only parseToJsonElement is called on it, so responses are read as generic trees and fields
     * are looked up by key.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun detailsFor(item: PlaylistItem): CatalogDetails = withContext(Dispatchers.IO) {
        // Prioridade:
        //  1. Xtream Codes (get_vod_info; get_series_info para séries).
        //  2. Painel (/api/vod-info).
        //  3. Dados embutidos no item (description, rating).
        //  4. TMDB com título limpo.
        val xtream = runCatching { xtreamDetails(item) ?: xtreamSeriesDetails(item) }.getOrNull()
        // The series lookup in the line above runs only when the VOD lookup returns null, such as
        // for a "series:" URL that java.net.URL cannot parse. A VOD result with no content is
        // rejected here and does not fall back to the series lookup.
        if (xtream != null && xtream.hasAnyContent()) return@withContext xtream

        val panel = runCatching { panelDetails(item) }.getOrNull()
        if (panel != null && panel.hasAnyContent()) return@withContext panel

        val embedded = itemEmbeddedDetails(item)
        if (embedded != null && embedded.hasAnyContent()) return@withContext embedded

        // Unlike the earlier stages, the TMDB result is not checked with hasAnyContent, so a hit
        // with every field empty is returned as is.
        runCatching { tmdbDetails(item) }.getOrNull()
            ?: CatalogDetails("", "", "")
    }

    // Versão rápida: tenta só Xtream API e dados embutidos, sem TMDB.
    suspend fun quickDetailsFor(item: PlaylistItem): CatalogDetails = withContext(Dispatchers.IO) {
        // Checks the item's own description first, then Xtream, then the panel, and never contacts
        // TMDB.
        itemEmbeddedDetails(item)?.takeIf { it.hasAnyContent() }
            ?: runCatching { xtreamDetails(item) ?: xtreamSeriesDetails(item) }.getOrNull()?.takeIf { it.hasAnyContent() }
            ?: runCatching { panelDetails(item) }.getOrNull()?.takeIf { it.hasAnyContent() }
            ?: CatalogDetails("", "", "")
    }

    // Versão TMDB-only.
    suspend fun tmdbOnlyDetailsFor(item: PlaylistItem): CatalogDetails = withContext(Dispatchers.IO) {
        // Returns all-empty details when the API key is blank or the search has no hit.
        runCatching { tmdbDetails(item) }.getOrNull() ?: CatalogDetails("", "", "")
    }

    /**
     * Yields the proxied poster URL, or null when the key is blank, nothing is found or the hit
     * has no poster_path.
     */
    suspend fun posterFor(item: PlaylistItem): String? = withContext(Dispatchers.IO) {
        tmdbDetails(item)?.posterUrl
    }

    /**
     * Makes two TMDB calls, a title search and then credits for the first result's id, and keeps
     * at most the first 8 named cast members. Any failure gives an empty list.
     */
    suspend fun castFor(item: PlaylistItem): List<CastMember> = withContext(Dispatchers.IO) {
        val apiKey = BuildConfig.TMDB_API_KEY
        runCatching {
            if (item.type == ContentType.LIVE) return@runCatching emptyList()
            if (apiKey.isBlank()) return@runCatching emptyList()
            val search = tmdbUrl(
                "search/${if (item.type == ContentType.SERIES) "tv" else "movie"}",
                apiKey,
                "query" to cleanTitle(if (item.type == ContentType.SERIES) displaySeriesName(item.name) else item.name)
            )
            val searchResult = readJson(search)
            // contentOrNullSafe drops a blank id or a literal "null", which ends the lookup with
            // an empty list.
            val id = (searchResult["results"] as? JsonArray)?.firstOrNull()?.jsonObject?.get("id")?.jsonPrimitive?.let { contentOrNullSafe(it) } ?: return@runCatching emptyList()
            val type = if (item.type == ContentType.SERIES) "tv" else "movie"
            val creditsUrl = tmdbUrl("$type/$id/credits", apiKey)
            // If any element of "cast" is not an object, the cast throws and the outer runCatching
            // returns an empty list for the whole call.
            val creditsResult = readJson(creditsUrl)
            (creditsResult["cast"] as? JsonArray)
                ?.mapNotNull { castMember(it as JsonObject) }
                ?.take(8)
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun xtreamDetails(item: PlaylistItem): CatalogDetails? {
        // Returns null when the item URL is not a parsable http-style Xtream VOD URL, so
        // detailsFor moves on to the series lookup.
        val parts = xtreamVodParts(item.url) ?: return null
        return runCatching {
            val endpoint = "${parts.base}/player_api.php?username=${encode(parts.username)}&password=${encode(parts.password)}&action=get_vod_info&vod_id=${encode(parts.id)}"
            val root = readJson(endpoint)
            // Some servers wrap the fields in "info" and others put them at the root; both layouts
            // are accepted.
            val info: JsonObject = root["info"]?.jsonObjectOrNull() ?: root
            val movieData: JsonObject? = root["movie_data"]?.jsonObjectOrNull()
            // backdrop_path can be a plain string or an array, so the first array element is used
            // when it is not a string.
            val backdrop = info.string("backdrop_path")
                ?: info.arrayFirstString("backdrop_path")
                ?: info.arrayFirstString("backdrop")
            CatalogDetails(
                info.string("plot")
                    ?: info.string("description")
                    ?: info.string("overview")
                    ?: info.string("sinopse")
                    ?: "",
                info.string("releasedate")?.take(4)
                    ?: info.string("releaseDate")?.take(4)
                    ?: info.string("year")
                    ?: "",
                info.string("rating")
                    ?: info.string("rating_5based")
                    ?: "",
                info.string("genre") ?: movieData?.string("category_name") ?: item.group,
                info.string("director").orEmpty(),
                proxyImage(backdrop),
                proxyImage(
                    info.string("movie_image")
                        ?: info.string("cover")
                        ?: movieData?.string("stream_icon")
                )
            )
        }.getOrNull()
    }

    private fun panelDetails(item: PlaylistItem): CatalogDetails? {
        // Only movies are looked up on the panel; live and series items go straight to the next
        // source.
        if (item.type != ContentType.MOVIE) return null
        return runCatching {
            // The whole item URL is sent, encoded, as the "stream" query parameter.
            val endpoint = "${BuildConfig.PANEL_BASE_URL.trimEnd('/')}/api/vod-info?stream=${encode(item.url)}"
            val root = readJson(endpoint)
            CatalogDetails(
                root.string("overview").orEmpty(),
                root.string("year").orEmpty(),
                root.string("rating").orEmpty(),
                root.string("genre").orEmpty(),
                root.string("director").orEmpty(),
                proxyImage(root.string("backdropUrl")),
                proxyImage(root.string("posterUrl")),
            )
        }.getOrNull()?.takeIf {
            // Genre or director alone does not make a panel result count here, which is stricter
            // than hasAnyContent.
            it.overview.isNotBlank() || it.year.isNotBlank() || it.rating.isNotBlank() || it.backdropUrl != null || it.posterUrl != null
        }
    }

    private fun itemEmbeddedDetails(item: PlaylistItem): CatalogDetails? {
        // Without a non-blank description the item's rating, group and logo are ignored here.
        val desc = item.description.takeIf { it.isNotBlank() } ?: return null
        return CatalogDetails(
            overview = desc,
            rating = item.rating,
            genre = item.group,
            posterUrl = item.logo
        )
    }

    private fun xtreamSeriesDetails(item: PlaylistItem): CatalogDetails? {
        val parts = xtreamSeriesParts(item.url) ?: return null
        return runCatching {
            // Same player_api call as the VOD lookup, but with get_series_info and series_id.
            val endpoint = "${parts.base}/player_api.php?username=${encode(parts.username)}&password=${encode(parts.password)}&action=get_series_info&series_id=${encode(parts.id)}"
            val root = readJson(endpoint)
            val info: JsonObject = root["info"]?.jsonObjectOrNull() ?: root
            // Mesma lógica de backdrop da xtreamDetails.
            val backdrop = info.string("backdrop_path")
                ?: info.arrayFirstString("backdrop_path")
                ?: info.arrayFirstString("backdrop")
            CatalogDetails(
                overview = info.string("plot")
                    ?: info.string("description")
                    ?: info.string("overview")
                    ?: info.string("sinopse")
                    ?: "",
                year = info.string("releaseDate")?.take(4)
                    ?: info.string("release_date")?.take(4)
                    ?: info.string("releasedate")?.take(4)
                    ?: info.string("year")
                    ?: "",
                rating = info.string("rating")
                    ?: info.string("rating_5based")
                    ?: item.rating,
                genre = info.string("genre") ?: item.group,
                director = info.string("director").orEmpty(),
                backdropUrl = proxyImage(backdrop),
                posterUrl = proxyImage(
                    info.string("cover")
                        ?: info.string("movie_image")
                        ?: item.logo
                )
            )
        }.getOrNull()?.takeIf {
            it.overview.isNotBlank() || it.year.isNotBlank() || it.rating.isNotBlank() || it.backdropUrl != null || it.posterUrl != null
        }
    }

    private fun tmdbDetails(item: PlaylistItem): CatalogDetails? {
        val apiKey = BuildConfig.TMDB_API_KEY
        // A blank key returns null at once without any request.
        if (apiKey.isBlank()) return null
        return runCatching {
            val isSeries = item.type == ContentType.SERIES
            val mediaType = if (isSeries) "tv" else "movie"
            // Para séries, a busca usa o nome da série.
            val rawName = if (isSeries) displaySeriesName(item.name) else item.name
            // For example "Matrix (1999) 1080p Dublado" becomes "Matrix": the bracketed year,
            // quality tag and audio tag become spaces, then spaces are collapsed and trimmed.
            // Episode tags such as "S01E02" are removed the same way.
            val title = cleanTitle(rawName)
            val searchUrl = tmdbUrl("search/$mediaType", apiKey, "query" to title)
            val searchResult = readJson(searchUrl)
            // Only the first search result is used; an empty or missing result list gives null.
            val hit = searchResult["results"]?.jsonArray?.firstOrNull()?.jsonObject ?: return@runCatching null
            CatalogDetails(
                overview = hit["overview"]?.jsonPrimitive?.let { contentOrNullSafe(it) }.orEmpty(),
                year = (hit["release_date"] ?: hit["first_air_date"])?.jsonPrimitive?.let { contentOrNullSafe(it) }?.take(4).orEmpty(),
                rating = hit["vote_average"]?.jsonPrimitive?.let { contentOrNullSafe(it) }.orEmpty(),
                backdropUrl = hit["backdrop_path"]?.jsonPrimitive?.let { contentOrNullSafe(it) }
                    ?.let { proxyImage("https://image.tmdb.org/t/p/w1280$it") },
                posterUrl = hit["poster_path"]?.jsonPrimitive?.let { contentOrNullSafe(it) }
                    ?.let { proxyImage("https://image.tmdb.org/t/p/w500$it") }
            )
        }.getOrNull()
    }

    /**
     * Genre and director count here, which makes this check broader than the filters inside
     * panelDetails and xtreamSeriesDetails.
     */
    private fun CatalogDetails.hasAnyContent(): Boolean =
        overview.isNotBlank() || year.isNotBlank() || rating.isNotBlank() || genre.isNotBlank() || director.isNotBlank() || backdropUrl != null || posterUrl != null

    private fun castMember(obj: JsonObject): CastMember? {
        // A missing or blank name drops the member, so they are not counted toward the eight in
        // castFor.
        val name = obj["name"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: return null
        val path = obj["profile_path"]?.jsonPrimitive?.let { contentOrNullSafe(it) }
        return CastMember(
            name,
            path?.let { "https://image.tmdb.org/t/p/w185$it" }
        )
    }

    /**
     * Pieces of a VOD stream URL needed to build a get_vod_info request.
     */
    private data class XtreamVodParts(
        val base: String,
        val username: String,
        val password: String,
        val id: String
    )

    /**
     * Pieces of a "series:" item URL needed to build a get_series_info request.
     */
    private data class XtreamSeriesParts(
        val base: String,
        val username: String,
        val password: String,
        val id: String
    )

    // Extrai base, usuário, senha e id de uma URL Xtream de filme.
    private fun xtreamVodParts(url: String): XtreamVodParts? {
        /**
         * Any string that java.net.URL rejects, including "series:" items, gives null.
         */
        val parsed = runCatching { URL(url) }.getOrNull() ?: return null
        val parts = parsed.path.split("/").filter { it.isNotBlank() }
        val movieIndex = parts.indexOf("movie")
        val username: String
        val password: String
        val rawId: String
        if (movieIndex >= 0 && parts.size > movieIndex + 3) {
            username = parts[movieIndex + 1]
            password = parts[movieIndex + 2]
            rawId = parts[movieIndex + 3]
        } else if (parts.size >= 3) {
            username = parts[parts.lastIndex - 2]
            password = parts[parts.lastIndex - 1]
            rawId = parts.last()
        } else {
            return null
        }
        /**
         * Drops the file extension, e.g. "123.mp4" becomes "123".
         */
        val id = rawId.substringBeforeLast(".").substringBefore("?")
        if (id.isBlank()) return null
        /**
         * The base keeps the scheme and host with port and drops the path, so player_api.php is
         * called at the server root.
         */
        return XtreamVodParts("${parsed.protocol}://${parsed.authority}", username, password, id)
    }

    // Formato esperado: "series:base|usuário|senha|id", cada parte codificada em URL.
    private fun xtreamSeriesParts(url: String): XtreamSeriesParts? {
        if (!url.startsWith("series:")) return null
        val parts = url.removePrefix("series:").split("|")
        // Fewer than four pieces gives null; any pieces after the fourth are ignored.
        if (parts.size < 4) return null
        return XtreamSeriesParts(
            base = decode(parts[0]),
            username = decode(parts[1]),
            password = decode(parts[2]),
            id = decode(parts[3]),
        )
    }

    // Reescreve a URL da imagem para o endpoint /api/image.
    private fun proxyImage(url: String?): String? {
        // Blank input gives null, so callers can treat a non-null image URL as present.
        if (url == null || url.isBlank()) return null
        return "${BuildConfig.PANEL_BASE_URL.trimEnd('/')}/api/image?url=${encode(url)}"
    }

    private fun tmdbUrl(path: String, apiKey: String, vararg params: Pair<String, String>): String {
        val query = buildList {
            // Every TMDB request carries the key and language=pt-BR before the caller's
            // parameters. For example, path "search/movie" with query "Matrix" gives
            // ".../3/search/movie?api_key=…&language=pt-BR&query=Matrix".
            add("api_key=${encode(apiKey)}")
            add("language=pt-BR")
            params.forEach { (key, value) -> add("$key=${encode(value)}") }
        }.joinToString("&")
        return "https://api.themoviedb.org/3/$path?$query"
    }

    // Limpa o título antes de buscar no TMDB.
    private fun cleanTitle(name: String): String =
        name
            .replace(Regex("""\(\d{4}\)"""), " ")
            .replace(Regex("""\b[Ss]\d{1,3}\s*[Ee][Pp]?\d{1,3}\b"""), " ")
            .replace(Regex("""\b(?:4K|UHD|FHD|HD|SD|HDR|2160p|1080p|720p|480p|HEVC|[HX]\.?26[45]|Dublado|Legendado)\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()

    private fun readJson(url: String): JsonObject {
        // Connecting may take up to 4 s and reading up to 5 s, so a slow source fails quickly and
        // the next one is tried.
        val connection = AppNetwork.openConnection(url).apply {
            connectTimeout = 4000
            readTimeout = 5000
            requestMethod = "GET"
        }
        // A response that is not a JSON object throws. Every caller wraps this in runCatching.
        return connection.inputStream.bufferedReader().use { json.parseToJsonElement(it.readText()).jsonObject }
    }

    /**
     * Form encoding, so spaces become "+" and "|" is percent-encoded.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
    /**
     * Treats blank text and the literal "null" as absent. JsonNull's content is "null", so JSON
     * nulls are dropped too.
     */
    private fun contentOrNullSafe(primitive: JsonPrimitive): String? =
        runCatching { primitive.content }.getOrNull()?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Returns null instead of throwing when the element is an array or a primitive.
     */
    private fun JsonElement.jsonObjectOrNull(): JsonObject? =
        runCatching { jsonObject }.getOrNull()

    /**
     * Arrays and objects give null here; arrayFirstString handles the array case.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.let { contentOrNullSafe(it) }

    /**
     * Only the first element counts. A missing key, a non-array value or a non-primitive first
     * element gives null.
     */
    private fun JsonObject.arrayFirstString(key: String): String? =
        runCatching { this[key]?.jsonArray?.firstOrNull()?.jsonPrimitive?.let { contentOrNullSafe(it) } }.getOrNull()
}
