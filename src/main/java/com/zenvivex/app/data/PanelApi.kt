/*
 * Talks to the app's panel backend and to Xtream-style playlist servers, turning their replies
 * into app models. Panel calls go through request, which tries each base URL from baseCandidates
 * with the shared OkHttp client and decodes the JSON on the IO dispatcher. Playlist loading has
 * two paths. When the playlist URL carries a username and password, items are built from several
 * player_api JSON actions; otherwise the URL is downloaded as an M3U list over HttpURLConnection.
 * In both paths, logos are resolved against the playlist server's origin and then pointed at the
 * panel's image endpoint, so baseUrl serves both for API calls and for image links.
 */
package com.zenvivex.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default Json ignores unknown keys, so extra fields in panel replies do not make decoding
 * fail.
 */
class PanelApi(
    private val baseUrl: String = "",
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    // Volatile so that a value written by setNetworkDns on one thread is visible to the others.
    @Volatile private var networkDns: String = ""

    // Trims the value before storing it and passes that same trimmed value to AppNetwork, so both
    // hold identical text.
    fun setNetworkDns(value: String) {
        networkDns = value.trim()
        AppNetwork.setNetworkDns(networkDns)
    }

    // The timestamp parameter makes each URL unique (for example /api/config?_=12345), so no cache
    // can answer with an old config; the no-cache headers in requestWithOkHttp aim at the same
    // result.
    suspend fun config(): PanelConfig = withContext(Dispatchers.IO) {
        json.decodeFromString(PanelConfig.serializer(), request("GET", "/api/config?_=${System.currentTimeMillis()}"))
    }

    // Builds the JSON body by hand from the escaped MAC and returns the raw reply text without
    // decoding it.
    suspend fun registerMac(mac: String): String = withContext(Dispatchers.IO) {
        request("POST", "/api/register-mac", "{\"mac\":\"${escapeJson(mac)}\"}")
    }

    // Encodes the request with its serializer, posts it and decodes the reply; a non-2xx status
    // reaches the caller as ApiException from requestWithOkHttp.
    suspend fun authenticate(request: AuthRequest): AuthResponse = withContext(Dispatchers.IO) {
        json.decodeFromString(AuthResponse.serializer(), request("POST", "/api/auth", json.encodeToString(AuthRequest.serializer(), request)))
    }

    suspend fun updateParentPin(request: ParentPinRequest): ParentPinResponse = withContext(Dispatchers.IO) {
        json.decodeFromString(ParentPinResponse.serializer(), request("POST", "/api/parent-pin", json.encodeToString(ParentPinRequest.serializer(), request)))
    }

    // Both query values are URL-encoded, so a MAC such as AA:BB is sent as AA%3ABB and cannot
    // break the query string.
    suspend fun parentPin(mac: String, serverId: String): ParentPinResponse = withContext(Dispatchers.IO) {
        json.decodeFromString(
            ParentPinResponse.serializer(),
            request("GET", "/api/parent-pin?mac=${java.net.URLEncoder.encode(mac, "UTF-8")}&serverId=${java.net.URLEncoder.encode(serverId, "UTF-8")}")
        )
    }

    // The reply must be a JSON array of ServerOption objects; any other shape makes decoding
    // throw.
    suspend fun servers(mac: String): List<ServerOption> = withContext(Dispatchers.IO) {
        json.decodeFromString(
            ListSerializer(ServerOption.serializer()),
            request("GET", "/api/servers?mac=${java.net.URLEncoder.encode(mac, "UTF-8")}")
        )
    }

    // Uses the Xtream JSON path when the URL carries credentials; otherwise it downloads the URL
    // and parses it as an M3U list with the given parser.
    suspend fun playlistItems(playlistUrl: String, parser: M3uParser, format: ListFormat = ListFormat.MPEGTS): List<PlaylistItem> =
        withContext(Dispatchers.IO) {
            // return@withContext leaves the whole block with the Xtream result, so the M3U
            // download below never runs for such URLs.
            xtreamCredentials(playlistUrl)?.let { return@withContext xtreamItems(it, format) }
            val connection = openConnection(playlistUrl).apply {
                connectTimeout = 20000
                readTimeout = 60000
                setRequestProperty("Accept", "application/x-mpegurl,text/plain,*/*")
            }
            try {
                val code = connection.responseCode
                // For a non-2xx status, the server's error body becomes the exception message;
                // when that body is absent or blank, a generic message with the status code is
                // used.
                if (code !in 200..299) {
                    val message = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    error(message.ifBlank { "Nao foi possivel baixar a lista. HTTP $code" })
                }
                connection.inputStream.bufferedReader().use(parser::parse).map { item ->
                    // Mantem as URLs de canal como vieram da lista.
                    item.resolveAssets(URL(playlistUrl).let { "${it.protocol}://${it.authority}" })
                        .copy(url = item.url.resolveForPlayback())
                }
            } finally {
                // Runs in finally, so the connection is released also when the status check or the
                // parser throws.
                connection.disconnect()
            }
        }

    // Makes six sequential player_api calls, one for categories and one for streams of each of
    // live, VOD and series. An exception from httpGet or from JSON parsing propagates, so one
    // failing action fails the whole load.
    private fun xtreamItems(
        credentials: XtreamCredentials,
        format: ListFormat
    ): List<PlaylistItem> {
        val liveCategories = categoryMap(credentials, "get_live_categories")
        val liveStreams = streamArray(credentials, "get_live_streams")
        val movieCategories = categoryMap(credentials, "get_vod_categories")
        val movieStreams = streamArray(credentials, "get_vod_streams")
        val seriesCategories = categoryMap(credentials, "get_series_categories")
        val seriesStreams = streamArray(credentials, "get_series")

        // The order maps are keyed by category name in server order, because items store the
        // category name in group, not the id.
        val liveOrder = categoryOrder(liveCategories)
        val movieOrder = categoryOrder(movieCategories)
        val seriesOrder = categoryOrder(seriesCategories)

        // Streams without stream_id are dropped. The extension follows format, so stream 42
        // becomes base/live/user/pass/42.ts, or 42.m3u8 for HLS.
        val live = liveStreams.mapNotNull { stream ->
            val id = stream.string("stream_id") ?: return@mapNotNull null
            PlaylistItem(
                name = stream.string("name").orEmpty(),
                url = "${credentials.base}/live/${credentials.username}/${credentials.password}/$id.${liveExtension(format)}".resolveForPlayback(),
                logo = resolveServerAsset(credentials.base, stream.logoCandidate()).proxyImage(),
                group = stream.string("category_id")?.let { liveCategories[it] } ?: "Sem categoria",
                type = ContentType.LIVE,
                epgChannelId = stream.string("epg_channel_id")
            )
        }

        // The server's container_extension is used, with mp4 when it is missing or blank.
        val movies = movieStreams.mapNotNull { movie ->
            val id = movie.string("stream_id") ?: return@mapNotNull null
            val extension = movie.string("container_extension").orEmpty().ifBlank { "mp4" }
            PlaylistItem(
                name = movie.string("name").orEmpty(),
                url = "${credentials.base}/movie/${credentials.username}/${credentials.password}/$id.$extension".resolveForPlayback(),
                logo = resolveServerAsset(credentials.base, movie.logoCandidate()).proxyImage(),
                group = movie.string("category_id")?.let { movieCategories[it] } ?: "Sem categoria",
                type = ContentType.MOVIE,
                rating = movie.string("rating") ?: movie.string("rating_5based").orEmpty(),
                addedAt = movie.addedCandidate(),
                description = movie.descriptionCandidate()
            )
        }

        // series_id is preferred and stream_id is the fallback. The url is a pseudo address:
        // "series:" followed by four URL-encoded fields joined by |. Because encoding turns any |
        // into %7C, splitting on | gives back exactly four fields.
        val series = seriesStreams.mapNotNull { serie ->
            val id = serie.string("series_id") ?: serie.string("stream_id") ?: return@mapNotNull null
            PlaylistItem(
                name = serie.string("name").orEmpty(),
                url = "series:" + listOf(URLEncoder.encode(credentials.base, "UTF-8"), URLEncoder.encode(credentials.username, "UTF-8"), URLEncoder.encode(credentials.password, "UTF-8"), URLEncoder.encode(id, "UTF-8")).joinToString("|"),
                logo = resolveServerAsset(credentials.base, serie.logoCandidate()).proxyImage(),
                group = serie.string("category_id")?.let { seriesCategories[it] } ?: "Sem categoria",
                type = ContentType.SERIES,
                rating = serie.string("rating") ?: serie.string("rating_5based").orEmpty(),
                addedAt = serie.addedCandidate(),
                description = serie.descriptionCandidate()
            )
        }

        // Live items come first, then movies, then series, each list sorted by its own category
        // order.
        return live.sortedByServerGroup(liveOrder) +
            movies.sortedByServerGroup(movieOrder) +
            series.sortedByServerGroupThenAdded(seriesOrder)
    }

    private fun downloadM3u(playlistUrl: String, parser: M3uParser): List<PlaylistItem> {
        val connection = openConnection(playlistUrl).apply {
            connectTimeout = 8000
            readTimeout = 25000
            setRequestProperty("Accept", "application/x-mpegurl,text/plain,*/*")
            setRequestProperty("User-Agent", "")
        }
        return try {
            connection.inputStream.bufferedReader().use(parser::parse)
        } finally {
            connection.disconnect()
        }
    }

    private fun xtreamPlaylistUrl(credentials: XtreamCredentials): String {
        val username = URLEncoder.encode(credentials.username, "UTF-8")
        val password = URLEncoder.encode(credentials.password, "UTF-8")
        return "${credentials.base}/get.php?username=$username&password=$password&type=m3u_plus&output=ts"
    }

    private fun liveExtension(format: ListFormat): String {
        return if (format == ListFormat.HLS) "m3u8" else "ts"
    }

    private fun xtreamCredentials(playlistUrl: String): XtreamCredentials? {
        val url = URL(playlistUrl)
        val params = url.query.orEmpty().split("&")
            .mapNotNull { part ->
                val pieces = part.split("=", limit = 2)
                if (pieces.size == 2) pieces[0] to URLDecoder.decode(pieces[1], "UTF-8") else null
            }
            .toMap()
        val username = params["username"]?.takeIf { it.isNotBlank() } ?: return null
        val password = params["password"]?.takeIf { it.isNotBlank() } ?: return null
        return XtreamCredentials("${url.protocol}://${url.authority}", username, password)
    }

    // Returns an insertion-ordered map from category id to name. Entries without category_id are
    // skipped, and blank names become "Sem categoria". When an id repeats, the id keeps its first
    // position but takes the last name.
    private fun categoryMap(credentials: XtreamCredentials, action: String): LinkedHashMap<String, String> {
        val result = linkedMapOf<String, String>()
        streamArray(credentials, action).forEach { item ->
            val id = item.string("category_id") ?: return@forEach
            result[id] = item.string("category_name")?.takeIf { it.isNotBlank() } ?: "Sem categoria"
        }
        return result
    }

    private fun seriesCoverMap(credentials: XtreamCredentials): Map<String, String> {
        val covers = linkedMapOf<String, String>()
        val categories = categoryMap(credentials, "get_series_categories")
        streamArray(credentials, "get_series").forEach { item ->
            val cover = item.string("cover")?.takeIf { it.isNotBlank() } ?: return@forEach
            val name = item.string("name") ?: return@forEach
            val category = item.string("category_id")?.let { categories[it] }.orEmpty()
            covers[cleanSeriesKey(name)] = cover
            if (category.isNotBlank()) covers["$category|${cleanSeriesKey(name)}"] = cover
        }
        return covers
    }

    // A root that is not an array, such as an error object, gives an empty list, and array
    // elements that are not objects are skipped; text that is not valid JSON throws.
    private fun streamArray(credentials: XtreamCredentials, action: String): List<JsonObject> {
        val url = "${credentials.base}/player_api.php?username=${URLEncoder.encode(credentials.username, "UTF-8")}&password=${URLEncoder.encode(credentials.password, "UTF-8")}&action=$action"
        val root = json.parseToJsonElement(httpGet(url))
        return when (root) {
            is JsonArray -> root.mapNotNull { it.jsonObjectOrNull() }
            else -> emptyList()
        }
    }

    private suspend fun m3uLogoMap(credentials: XtreamCredentials): Map<String, String> {
        return withTimeoutOrNull(45000L) {
            runCatching {
                downloadM3u(
                    xtreamPlaylistUrl(credentials),
                    M3uParser()
                ).mapNotNull { item ->
                    item.logo?.takeIf { it.isNotBlank() }?.let { item.name to it }
                }.toMap()
            }.getOrDefault(emptyMap())
        } ?: emptyMap()
    }

    // Reads the body without checking the status; HttpURLConnection throws an IOException from
    // inputStream on 4xx and 5xx replies, and it propagates to the caller.
    private fun httpGet(url: String): String {
        val connection = openConnection(url).apply {
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json,text/plain,*/*")
        }
        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun JsonElement.jsonObjectOrNull(): JsonObject? = runCatching { jsonObject }.getOrNull()

    // Treats a missing key, a blank value and the literal text "null" as absent; jsonPrimitive
    // throws if the value is an object or an array.
    private fun JsonObject.string(key: String): String? =
        this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }

    // The first key in list order that holds a usable string wins, so stream_icon takes precedence
    // over cover.
    private fun JsonObject.logoCandidate(): String? =
        listOf("stream_icon", "movie_image", "cover_big", "cover", "logo", "icon", "image").firstNotNullOfOrNull { string(it) }

    // Returns the raw text; sortedByServerGroupThenAdded uses it only when it parses as a Long.
    private fun JsonObject.addedCandidate(): String =
        listOf("added", "last_modified", "last_updated", "updated", "modified", "releaseDate", "release_date")
            .firstNotNullOfOrNull { string(it) }
            .orEmpty()

    private fun JsonObject.descriptionCandidate(): String =
        listOf("plot", "description", "overview", "sinopse", "short_description")
            .firstNotNullOfOrNull { string(it) }
            .orEmpty()

    // Only logo changes; the item's url is left as it is.
    private fun PlaylistItem.resolveAssets(base: String): PlaylistItem =
        copy(logo = resolveServerAsset(base, logo).proxyImage())

    // Null or blank gives null. Otherwise the whole resolved address is URL-encoded into the url
    // parameter of the panel's /api/image endpoint.
    private fun String?.proxyImage(): String? {
        if (isNullOrBlank()) return null
        return "${baseUrl.trimEnd('/')}/api/image?url=${URLEncoder.encode(this, "UTF-8")}"
    }

    // Primeiro grupo de captura nao vazio do atributo encontrado na linha.
    private fun attr(line: String, name: String): String? =
        Regex("" + Regex.escape(name) + "", RegexOption.IGNORE_CASE)
            .find(line)
            ?.groupValues
            ?.drop(1)
            ?.firstOrNull { it.isNotBlank() }
            ?.takeIf { it.isNotBlank() }

    private fun String.normalizeLogoKey(): String =
        lowercase()
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    private fun String.logoKeys(): Set<String> {
        val base = normalizeLogoKey()
        return setOf(
            base,
            base.replace(Regex(""), " ").replace(Regex(""), " ").trim()
        ).filter { it.isNotBlank() }.toSet()
    }

    private fun logoFromM3u(logos: Map<String, String>, id: String, name: String): String? {
        logos[id]?.let { return it }
        name.logoKeys().forEach { key ->
            logos[key]?.let { return it }
        }
        val normalizedName = name.normalizeLogoKey()
        return logos.entries.firstOrNull { (key, _) ->
            key.length >= 4 && normalizedName.length >= 4 &&
                (normalizedName.contains(key) || key.contains(normalizedName))
        }?.value
    }

    private data class XtreamCredentials(
        val base: String,
        val username: String,
        val password: String
    )

    // Maps each category name to its position. If two categories share a name, toMap keeps the
    // later index.
    private fun categoryOrder(categories: LinkedHashMap<String, String>): Map<String, Int> {
        return categories.values.mapIndexed { index, name -> name to index }.toMap()
    }

    // Items whose group is not in the order map go last through Int.MAX_VALUE, and ties keep their
    // original index. For example, with order {News:0, Sports:1}, the list [Sports a, Misc b, News
    // c] becomes [c, a, b].
    private fun List<PlaylistItem>.sortedByServerGroup(order: Map<String, Int>): List<PlaylistItem> {
        return withIndex()
            .sortedWith(compareBy<IndexedValue<PlaylistItem>>({ order[it.value.group] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }

    // Within a group, larger numeric addedAt comes first; values that do not parse count as 0, so
    // they sink to the end of their group, still in original order.
    private fun List<PlaylistItem>.sortedByServerGroupThenAdded(order: Map<String, Int>): List<PlaylistItem> {
        return withIndex()
            .sortedWith(
                compareBy<IndexedValue<PlaylistItem>> { order[it.value.group] ?: Int.MAX_VALUE }
                    .thenByDescending { it.value.addedAt.toLongOrNull() ?: 0L }
                    .thenBy { it.index }
            )
            .map { it.value }
    }

    private fun resolveServerAsset(base: String, value: String?): String? {
        val clean = value?.trim()
            ?.replace("\\/", "/")
            ?.replace("&amp;", "&")
            ?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        return when {
            clean.startsWith("http://") || clean.startsWith("https://") -> clean
            clean.startsWith("/") -> base.trimEnd('/') + clean
            else -> base.trimEnd('/') + "/" + clean
        }
    }

    private fun cleanSeriesKey(value: String): String {
        return value
            .substringBeforeLast("")
            .substringBeforeLast(".mkv")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .replace(Regex("", RegexOption.IGNORE_CASE), "")
            .replace(Regex("", RegexOption.IGNORE_CASE), "")
            .replace(Regex(""), " ")
            .trim()
            .lowercase()
    }

    // ApiException means a server answered with an error status, so it is rethrown at once and no
    // other candidate is tried. Any other exception, such as a connection failure, is remembered
    // and the next candidate is tried. When all candidates fail this way, the last such error is
    // thrown.
    private fun request(method: String, path: String, body: String? = null): String {
        var lastError: Exception? = null
        for (candidate in baseCandidates()) {
            try {
                return requestWithOkHttp(method, candidate.trimEnd('/') + path, body)
            } catch (error: ApiException) {
                throw error
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw (lastError ?: ApiException(0, "Falha em Conectar ao servidor."))
    }

    // A null body sends no request body; every POST in this class passes one, as OkHttp requires a
    // body for POST. use closes the response even when ApiException is thrown, and a non-success
    // reply carries its status code and its body text, or "HTTP <code>" when the body is blank.
    private fun requestWithOkHttp(method: String, url: String, body: String? = null): String {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
        val requestBody = body?.toRequestBody("application/json".toMediaType())
        requestBuilder.method(method, requestBody)
        return AppNetwork.okHttpClient().newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(response.code, text.ifBlank { "HTTP ${response.code}" })
            }
            text
        }
    }

    private fun openConnection(rawUrl: String): HttpURLConnection {
        return AppNetwork.openConnection(rawUrl)
    }

    private fun String.resolveForPlayback(): String {
        // Mantem a URL exatamente como veio do provedor.
        return this
    }

    // Backslashes are escaped before quotes; the other order would double the backslashes added
    // for the quotes.
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun baseCandidates(): List<String> {
        val normalized = baseUrl.trimEnd('/')
        val devFallbacks = if (
            normalized.contains("10.0.2.2") ||
            normalized.contains("127.0.0.1") ||
            normalized.contains("localhost")
        ) {
            listOf("http://127.0.0.1:8080", "http://localhost:8080")
        } else {
            emptyList()
        }
        return (listOf(normalized) + devFallbacks).distinct()
    }

    // code holds the HTTP status of the failed reply.
    class ApiException(val code: Int, message: String) : Exception(message)
}
