/*
 * Finds Portuguese subtitles for a playlist item through the OpenSubtitles REST API and returns a
 * download link, not the subtitle text. A call first resolves an API key, then builds a short list
 * of query strings from the item's name. It runs GET searches in that order until one yields
 * parsable results, then POSTs the chosen file id to the download endpoint and returns the link
 * from its JSON. The resolved key and the last chosen subtitle name are shared volatile state, and
 * every request is a synchronous OkHttp call that blocks its caller.
 */
package com.zenvivex.app.ui

import com.zenvivex.app.BuildConfig
import com.zenvivex.app.data.AppNetwork
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

object OpenSubtitlesClient {
    /**
     * The getter re-reads the system property on every access, so a base URL set at runtime
     * applies to the next request.
     */
    private val baseUrl: String get() = System.getProperty("zenvivex.openSubtitlesBaseUrl", "https://api.opensubtitles.com/api/v1")
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Holds the trimmed key. The search and download paths also write the resolved fallback key
     * back here, so later calls take the first branch and skip the panel lookup.
     */
    @Volatile
    private var configuredApiKey = ""

    /**
     * Set by findPortugueseSubtitle before the download starts, so it changes even when that
     * download then fails.
     */
    @Volatile
    var lastSubtitleName = ""
        private set

    fun setApiKey(value: String) {
        // Trimming makes a whitespace-only value count as blank, which lets the fallback keys
        // apply.
        configuredApiKey = value.trim()
    }

    /**
     * Takes the first search result, keeping the server's download-count order, and returns its
     * link. Any exception from either step, including require failures, comes back as a failed
     * Result.
     */
    fun findPortugueseSubtitle(item: PlaylistItem, seriesTitle: String? = null): Result<String> = runCatching {
        val results = searchPortugueseSubtitles(item, seriesTitle).getOrThrow()
        require(results.isNotEmpty()) { "Nenhuma legenda em portugues foi encontrada." }
        val first = results.first()
        // The name falls back from release to file name to feature title. For example, a blank
        // release with file name "ep.srt" stores "ep.srt".
        lastSubtitleName = first.releaseName.ifBlank { first.fileName }.ifBlank { first.featureTitle }
        downloadSubtitle(first).getOrThrow()
    }

    fun searchPortugueseSubtitles(item: PlaylistItem, seriesTitle: String? = null): Result<List<SubtitleSearchResult>> = runCatching {
        // Configured key first, then the built-in default, then the panel's key
        val apiKey = configuredApiKey.ifBlank { BuildConfig.OPENSUBTITLES_API_KEY.trim() }.ifBlank { panelApiKey() }
        require(apiKey.isNotBlank()) { "Configure a API do OpenSubtitles no painel para ativar a busca automatica." }
        // Storing the resolved key means the build constant or panel key is reused without another
        // lookup.
        configuredApiKey = apiKey
        val results = searchWithFallbacks(item, apiKey, seriesTitle)
        require(results.isNotEmpty()) { "Nenhuma legenda em portugues foi encontrada." }
        // At most eight results are kept, in the order the first successful query returned them.
        results.take(8)
    }

    fun downloadSubtitle(result: SubtitleSearchResult): Result<String> = runCatching {
        // Resolves the key the same way as searching, so a download works even when no search ran
        // first in this process.
        val apiKey = configuredApiKey.ifBlank { BuildConfig.OPENSUBTITLES_API_KEY.trim() }.ifBlank { panelApiKey() }
        require(apiKey.isNotBlank()) { "Configure a API do OpenSubtitles no painel para ativar a busca automatica." }
        configuredApiKey = apiKey
        // A non-positive id cannot be sent to the download endpoint.
        require(result.fileId > 0) { "Legenda sem arquivo disponivel para download." }
        downloadSubtitleByFileId(result.fileId, apiKey)
    }

    /**
     * Entries are skipped when they lack attributes, a files array, a first file or a positive
     * file_id. Only the first file of each entry is used.
     */
    private fun parseResults(data: org.json.JSONArray): List<SubtitleSearchResult> {
        val results = mutableListOf<SubtitleSearchResult>()
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val files = attributes.optJSONArray("files") ?: continue
            val file = files.optJSONObject(0) ?: continue
            // optInt yields 0 when the field is absent, and such entries are dropped on the next
            // line.
            val fileId = file.optInt("file_id")
            if (fileId <= 0) continue
            val feature = attributes.optJSONObject("feature_details")
            // The release falls back to file_name, then "Legenda". The feature title is the first
            // non-blank of four fields. A season or episode of 0 becomes null. The rating is kept
            // as text from "ratings", or from "votes" when that field is missing.
            results += SubtitleSearchResult(
                fileId = fileId,
                releaseName = attributes.optString("release", file.optString("file_name", "Legenda")),
                fileName = file.optString("file_name", ""),
                featureTitle = firstNotBlank(feature?.optString("parent_title").orEmpty(), feature?.optString("movie_name").orEmpty(), feature?.optString("original_title").orEmpty(), feature?.optString("title").orEmpty()),
                language = attributes.optString("language", ""),
                season = attributes.optInt("season_number").takeIf { it > 0 },
                episode = attributes.optInt("episode_number").takeIf { it > 0 },
                downloads = attributes.optInt("download_count"),
                rating = attributes.optString("ratings", attributes.optString("votes", ""))
            )
        }
        return results
    }

    private fun downloadSubtitleByFileId(fileId: Int, apiKey: String): String {
        // Sends a JSON body of the form {"file_id": n} and expects a JSON object with a "link"
        // field in reply.
        val request = Request.Builder()
            .url("$baseUrl/download")
            .header("Api-Key", apiKey)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("User-Agent", "ZenVivex v${BuildConfig.VERSION_NAME}")
            .post(JSONObject().put("file_id", fileId).toString().toRequestBody(jsonMediaType))
            .build()
        // use closes the response even when a require below throws.
        AppNetwork.okHttpClient().newCall(request).execute().use { response ->
            require(response.isSuccessful) { "Falha ao baixar legenda: HTTP ${response.code}" }
            // A null or empty body makes JSONObject("") throw, which the public callers turn into
            // a failed Result.
            val link = JSONObject(response.body?.string().orEmpty()).optString("link")
            require(link.isNotBlank()) { "Servidor de legendas nao retornou o arquivo." }
            return link
        }
    }

    private fun searchWithFallbacks(item: PlaylistItem, apiKey: String, seriesTitle: String?): List<SubtitleSearchResult> {
        // Explicit markers in the name win. Otherwise seasonNumber and episodeNumber supply the
        // values, which the movie branch passes but does not send.
        val season = explicitSeasonNumber(item.name) ?: seasonNumber(item.name)
        val episode = explicitEpisodeNumber(item.name) ?: episodeNumber(item.name)
        // Non-series items search by title only. For every query, a null data array counts the
        // same as no results, and the first non-empty parsed list wins.
        if (item.type != ContentType.SERIES) {
            val queries = directMovieQueries(item)
            for (query in queries) {
                val data = search(query, apiKey, season, episode, includeEpisode = false)
                val parsed = if (data != null) parseResults(data) else emptyList()
                if (parsed.isNotEmpty()) return parsed
            }
            return emptyList()
        }

        // For example, season 3 and episode 7 give "S03E07". Numbers with two or more digits are
        // not padded, so season 12 gives "S12".
        val episodeCode = "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
        val queries = directSeriesQueries(item, seriesTitle, season, episode, episodeCode)
        for (query in queries) {
            // includeEpisode adds the type, season and episode filters to each series query.
            val data = search(query, apiKey, season, episode, includeEpisode = true)
            val parsed = if (data != null) parseResults(data) else emptyList()
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    private fun search(query: String, apiKey: String, season: Int, episode: Int, includeEpisode: Boolean): org.json.JSONArray? {
        // Pairs are URL-encoded with URLEncoder, so spaces become "+". For example, "Show Name
        // S03E07" is sent as "Show+Name+S03E07".
        val params = buildList {
            add("query" to query)
            add("languages" to "pt-br,pt-pt")
            add("order_by" to "download_count")
            add("order_direction" to "desc")
            if (includeEpisode) {
                add("type" to "episode")
                add("season_number" to season.toString())
                add("episode_number" to episode.toString())
            }
        }.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        val url = "$baseUrl/subtitles?$params"
        // A non-2xx status throws inside executeGet. A response without a "data" array yields
        // null.
        return JSONObject(executeGet(url, apiKey)).optJSONArray("data")
    }

    // Reads the OpenSubtitles key from the panel config; any failure yields an empty key
    private fun panelApiKey(): String = runCatching {
        val request = Request.Builder()
            .url(BuildConfig.PANEL_BASE_URL.trimEnd('/') + "/api/config")
            .header("Accept", "application/json")
            .get()
            .build()
        AppNetwork.okHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return ""
            val json = JSONObject(response.body?.string().orEmpty())
            // A missing field gives "", and the result is trimmed like a configured key.
            return json.optString("openSubtitlesApiKey").trim()
        }
    }.getOrDefault("")

    /**
     * Shared GET helper. A non-2xx status throws IllegalArgumentException carrying the code, and
     * the body is read before use closes the response.
     */
    private fun executeGet(url: String, apiKey: String): String {
        val request = Request.Builder()
            .url(url)
            .header("Api-Key", apiKey)
            .header("Accept", "application/json")
            .header("User-Agent", "ZenVivex v${BuildConfig.VERSION_NAME}")
            .get()
            .build()
        AppNetwork.okHttpClient().newCall(request).execute().use { response ->
            require(response.isSuccessful) { "Falha ao buscar legenda: HTTP ${response.code}" }
            return response.body?.string().orEmpty()
        }
    }

    /**
     * Builds an ordered, deduplicated list of candidate titles: the clean title, episode forms for
     * series, split halves, parenthesised alternatives and translated aliases.
     */
    private fun subtitleQueries(item: PlaylistItem, seriesTitle: String? = null): List<String> {
        // For series, a non-blank seriesTitle wins over the item name, and both go through
        // displaySeriesName. Movies use the raw name.
        val rawTitle = if (item.type == ContentType.SERIES) seriesTitle?.takeIf { it.isNotBlank() }?.displaySeriesName() ?: item.name.displaySeriesName() else item.name
        val cleanTitle = rawTitle.cleanSubtitleTitle()
        val season = explicitSeasonNumber(item.name) ?: seasonNumber(item.name)
        val episode = explicitEpisodeNumber(item.name) ?: episodeNumber(item.name)
        val episodeCode = "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
        // linkedSetOf keeps first-insertion order and silently drops repeated queries.
        val values = linkedSetOf<String>()

        // keepEpisode selects cleanSubtitleQuery, which keeps SxxEyy tokens that
        // cleanSubtitleTitle would strip. Results shorter than two characters are ignored.
        fun add(value: String, keepEpisode: Boolean = false) {
            val clean = if (keepEpisode) value.cleanSubtitleQuery() else value.cleanSubtitleTitle()
            if (clean.length >= 2) values += clean
        }

        add(cleanTitle)
        if (item.type == ContentType.SERIES) {
            add("$cleanTitle $episodeCode", keepEpisode = true)
            add("$cleanTitle ${season}x${episode}", keepEpisode = true)
            add("$cleanTitle season $season episode $episode", keepEpisode = true)
        }

        // For example, "Alpha - Beta" adds both "Alpha" and "Beta" as separate queries.
        Regex("""^(.+?)\s+[-/|]\s+(.+)$""").find(cleanTitle)?.let {
            add(it.groupValues[1])
            add(it.groupValues[2])
        }
        // Runs on rawTitle because cleaning already removed parentheses. Group two must contain a
        // letter, so "Title (2010)" adds nothing while "Title (Other)" adds "Title" and "Other".
        Regex("""^(.+?)\s*\((.*\p{L}.*)\)""").find(rawTitle)?.let {
            add(it.groupValues[1])
            add(it.groupValues[2])
        }

        // For this hard-coded series, both language forms are added, plus episode-coded forms for
        // series items.
        if (cleanTitle.contains("Quando Chama o Coracao", ignoreCase = true) || cleanTitle.contains("Quando Chama o Cora\u00c3\u00a7\u00c3\u00a3o", ignoreCase = true) || cleanTitle.contains("When Calls the Heart", ignoreCase = true)) {
            add("When Calls the Heart")
            add("Quando Chama o Coracao")
            if (item.type == ContentType.SERIES) {
                add("When Calls the Heart $episodeCode", keepEpisode = true)
                add("When Calls the Heart ${season}x${episode}", keepEpisode = true)
            }
        }

        addTranslatedAliases(cleanTitle) { add(it) }

        return values.toList()
    }

    /**
     * For example, "Show Name" with S03E07 gives "Show Name S03E07", "Show.Name.S03E07" and "Show
     * Name 3x7". distinct drops any repeats.
     */
    private fun directSeriesQueries(item: PlaylistItem, seriesTitle: String?, season: Int, episode: Int, episodeCode: String): List<String> {
        val title = canonicalSeriesSearchTitle(seriesTitle?.takeIf { it.isNotBlank() } ?: item.name.displaySeriesName())
        val cleanTitle = title.cleanSubtitleQuery()
        return listOf(
            "$cleanTitle $episodeCode",
            "${cleanTitle.replace(" ", ".")}.$episodeCode",
            "$cleanTitle ${season}x${episode}"
        ).distinct()
    }

    private fun canonicalSeriesSearchTitle(value: String): String {
        // Comparing normalized text lets case, accents and punctuation differ while still mapping
        // the Portuguese alias to the English title.
        val normalized = normalized(value)
        return when {
            normalized.contains("quando chama o coracao") -> "When Calls the Heart"
            normalized.contains("when calls the heart") -> "When Calls the Heart"
            else -> value.displaySeriesName()
        }
    }

    private fun directMovieQueries(item: PlaylistItem): List<String> {
        // For example, "Movie 2010 1080p.mkv" cleans to "Movie 2010" and then yields "Movie"
        // without the year. When no year is present, distinct leaves a single query.
        val clean = item.name.cleanSubtitleTitle()
        // Only standalone four-digit tokens from 1900 to 2099 count as years.
        val withoutYear = clean.replace(Regex("""\b(?:19|20)\d{2}\b"""), " ").replace(Regex("""\s+"""), " ").trim()
        return listOf(clean, withoutYear).filter { it.length >= 2 }.distinct()
    }

    /**
     * The alias map works in both directions, so either language form adds the other one.
     */
    private fun addTranslatedAliases(title: String, add: (String) -> Unit) {
        val normalized = normalized(title)
        val aliases = mapOf(
            "quando chama o coracao" to "When Calls the Heart",
            "when calls the heart" to "Quando Chama o Coracao"
        )
        aliases.forEach { (key, value) ->
            if (normalized.contains(key)) add(value)
        }
    }

    private fun isWhenCallsTheHeart(item: PlaylistItem, seriesTitle: String?): Boolean {
        val text = normalized(listOfNotNull(seriesTitle, item.name, item.name.displaySeriesName()).joinToString(" "))
        return text.contains("when calls the heart") || text.contains("quando chama o coracao")
    }

    /**
     * The text must hold the English title and the lowercased episode code. Spaces are removed
     * first, so "s03 e07" in a release still matches "s03e07". Any text containing the excluded
     * word is rejected.
     */
    private fun matchesWhenCallsTheHeartFile(result: SubtitleSearchResult, episodeCode: String): Boolean {
        val text = normalized("${result.featureTitle} ${result.releaseName} ${result.fileName}")
        val compact = text.replace(" ", "")
        return text.contains("when calls the heart") &&
            compact.contains(episodeCode.lowercase(Locale.ROOT)) &&
            !text.contains("dallas")
    }

    /**
     * Non-series items always pass. A blank or excluded feature title fails, and otherwise any
     * accepted title may match.
     */
    private fun matchesSeriesTitle(item: PlaylistItem, result: SubtitleSearchResult, seriesTitle: String?): Boolean {
        if (item.type != ContentType.SERIES) return true
        val accepted = acceptedSeriesTitles(item, seriesTitle)
        val feature = normalized(result.featureTitle)
        if (feature.isBlank()) return false
        if (feature.contains("dallas")) return false
        return accepted.any { titleMatches(feature, it) }
    }

    private fun firstNotBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Besides equality and containment, every token of a title with at least two tokens must
     * appear. For example, "blue river town" matches "town of blue river" with 3 of 3 tokens.
     */
    private fun titleMatches(candidate: String, accepted: String): Boolean {
        if (candidate == accepted) return true
        if (candidate.contains(accepted)) return true
        val acceptedTokens = titleTokens(accepted)
        // A title with one token or none can only match by equality or containment.
        if (acceptedTokens.size < 2) return false
        val candidateTokens = titleTokens(candidate)
        val matches = acceptedTokens.count { it in candidateTokens }
        return matches >= 2 && matches == acceptedTokens.size
    }

    /**
     * Keeps words of at least three characters that are not in subtitleStopWords, as a set, so
     * repeats count once.
     */
    private fun titleTokens(value: String): Set<String> {
        return value.split(' ').map { it.trim() }
            .filter { it.length >= 3 && it !in subtitleStopWords }
            .toSet()
    }

    /**
     * Gathers the normalized display title and the episode-free candidate queries, and adds both
     * alias forms for the hard-coded series. Each is then stripped of years and dub tags, and
     * titles shorter than four characters are dropped.
     */
    private fun acceptedSeriesTitles(item: PlaylistItem, seriesTitle: String?): Set<String> {
        val titles = linkedSetOf<String>()
        titles += normalized(seriesTitle?.takeIf { it.isNotBlank() }?.displaySeriesName() ?: item.name.displaySeriesName())
        // Drops queries such as "show s03e07", "show 3x7" or "show season 3 episode 7", so only
        // pure titles remain.
        titles += subtitleQueries(item, seriesTitle).map(::normalized).filter { it.isNotBlank() && !it.contains(Regex("""\bs\d{1,3}e\d{1,3}\b|\b\d{1,2}x\d{1,3}\b|\bseason \d+ episode \d+\b""")) }
        if (titles.any { it.contains("quando chama o coracao") || it.contains("when calls the heart") }) {
            titles += "when calls the heart"
            titles += "quando chama o coracao"
        }
        return titles
            .map { it.replace(Regex("""\b(?:19|20)\d{2}\b"""), " ") }
            .map { it.replace(Regex("""\b(?:dublado|legendado|dual|audio)\b"""), " ") }
            .map { it.replace(Regex("""\s+"""), " ").trim() }
            .filter { it.length >= 4 }
            .toSet()
    }

    private fun matchesEpisode(item: PlaylistItem, result: SubtitleSearchResult): Boolean {
        if (item.type != ContentType.SERIES) return true
        // A series item without explicit season and episode markers never matches here. There is
        // no fallback to seasonNumber.
        val expectedSeason = explicitSeasonNumber(item.name) ?: return false
        val expectedEpisode = explicitEpisodeNumber(item.name) ?: return false
        val release = normalized("${result.releaseName} ${result.fileName}")
        val seasonMatches = result.season == expectedSeason || releaseHasSeasonEpisode(release, expectedSeason, expectedEpisode)
        val episodeMatches = result.episode == expectedEpisode || releaseHasSeasonEpisode(release, expectedSeason, expectedEpisode)
        return seasonMatches && episodeMatches
    }

    /**
     * Expects normalized text. For example, season 2 and episode 5 look for "s02e05", "2x05",
     * "2x5", "temporada 2 episodio 5" or "season 2 episode 5".
     */
    private fun releaseHasSeasonEpisode(release: String, season: Int, episode: Int): Boolean {
        val s = season.toString().padStart(2, '0')
        val e = episode.toString().padStart(2, '0')
        return release.contains("s${s}e${e}") ||
            release.contains("${season}x${e}") ||
            release.contains("${season}x${episode}") ||
            release.contains("temporada $season episodio $episode") ||
            release.contains("season $season episode $episode")
    }

    private fun explicitSeasonNumber(name: String): Int? {
        // Patterns are tried in order, so "S02E05" gives 2, "2x05" gives 2 and "Temporada 3" gives
        // 3. At most three digits means toIntOrNull cannot overflow.
        Regex("""\bS(\d{1,3})\s*(?:E|EP)\d{1,3}\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""\b(\d{1,2})x\d{1,3}\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""\bTemporada\s+(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        return null
    }

    private fun explicitEpisodeNumber(name: String): Int? {
        // In order, this accepts "S02E05", "2x05", "Episódio 4", "Episode 4" and then "Ep. 7" or
        // "EP7". The first pattern that matches decides the value.
        Regex("""\bS\d{1,3}\s*(?:E|EP)(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""\b\d{1,2}x(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""\bEpis[oó]dio\s+(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""\bEpisode\s+(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""\bEp\.?\s*(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(name)?.let { return it.groupValues[1].toIntOrNull() }
        return null
    }

    /**
     * For a series with a title match, the right season and episode, and an exact release code,
     * the score is 5000+3000+3000+2500=13500. A pt-br result with 900 downloads and rating "7.5"
     * then adds 120+500+150. A title mismatch costs 12000, and a known wrong season or episode
     * costs 5000 each.
     */
    private fun subtitleScore(item: PlaylistItem, result: SubtitleSearchResult, seriesTitle: String?): Int {
        val expectedSeason = explicitSeasonNumber(item.name) ?: seasonNumber(item.name)
        val expectedEpisode = explicitEpisodeNumber(item.name) ?: episodeNumber(item.name)
        val title = normalized(if (item.type == ContentType.SERIES) seriesTitle?.takeIf { it.isNotBlank() }?.displaySeriesName() ?: item.name.displaySeriesName() else item.name)
        val release = normalized("${result.featureTitle} ${result.releaseName} ${result.fileName}")
        var score = 0
        if (item.type == ContentType.SERIES) {
            val releaseExact = releaseHasSeasonEpisode(release, expectedSeason, expectedEpisode)
            score += if (matchesSeriesTitle(item, result, seriesTitle)) 5000 else -12000
            if (expectedSeason > 0 && result.season == expectedSeason) score += 3000
            if (expectedEpisode > 0 && result.episode == expectedEpisode) score += 3000
            if (releaseExact) score += 2500
            if (expectedSeason > 0 && result.season != null && result.season != expectedSeason) score -= 5000
            if (expectedEpisode > 0 && result.episode != null && result.episode != expectedEpisode) score -= 5000
        }
        // Only the first six title words of at least three characters count, each adding 80 when
        // found.
        title.split(' ').filter { it.length >= 3 }.take(6).forEach {
            if (release.contains(it)) score += 80
        }
        if (result.language.equals("pt-br", ignoreCase = true)) score += 120
        if (result.language.equals("pt-pt", ignoreCase = true)) score += 80
        score += result.downloads.coerceAtMost(500)
        // A non-numeric rating, such as an empty string, adds nothing.
        score += result.rating.toDoubleOrNull()?.times(20)?.toInt() ?: 0
        return score
    }

    private fun normalized(value: String): String {
        val raw = value.lowercase(Locale.ROOT)
        // NFD splits accented letters so the combining marks can be removed. For example,
        // "Coração!" becomes "coracao".
        val withoutAccents = Normalizer.normalize(raw, Normalizer.Form.NFD).replace(Regex("""\p{Mn}+"""), "")
        return withoutAccents.replace(Regex("""[^a-z0-9]+"""), " ").trim()
    }

    private val subtitleStopWords = setOf("the", "and", "with", "dos", "das", "com", "para", "uma")

    /**
     * Cuts from the last dot, so a name with no dot stays whole. It then strips bracketed text,
     * quality and dub tags, and SxxEyy codes.
     */
    private fun String.cleanSubtitleTitle(): String {
        val withoutExtension = substringBeforeLast(".")
        val noTags = withoutExtension
            .replace(Regex("""\[[^\]]*]"""), " ")
            .replace(Regex("""\([^)]*\)"""), " ")
            .replace(Regex("""\b(?:2160p|1080p|720p|480p|4k|uhd|fhd|hd|sd|dublado|legendado|dual|web-?dl|webrip|bluray|x264|x265|h264|hevc)\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\bS\d{1,3}\s*(?:E|EP)\d{1,3}\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""[\s._]+"""), " ")
            .trim()
        // When cleaning leaves nothing, the original string is returned unchanged.
        return noTags.ifBlank { this }
    }

    private fun String.cleanSubtitleQuery(): String {
        // Only these three extensions are removed, and SxxEyy codes are kept, so episode-coded
        // queries survive cleaning.
        val withoutExtension = substringBeforeLast(".mp4").substringBeforeLast(".mkv").substringBeforeLast(".avi")
        val noTags = withoutExtension
            .replace(Regex("""\[[^\]]*]"""), " ")
            .replace(Regex("""\([^)]*\)"""), " ")
            .replace(Regex("""\b(?:2160p|1080p|720p|480p|4k|uhd|fhd|hd|sd|dublado|legendado|dual|web-?dl|webrip|bluray|x264|x265|h264|hevc)\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""[\s._]+"""), " ")
            .trim()
        return noTags.ifBlank { this }
    }
}
