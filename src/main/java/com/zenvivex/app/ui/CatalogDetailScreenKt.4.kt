package com.zenvivex.app.ui

import com.zenvivex.app.data.AppNetwork
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

// This file holds one part of the catalog detail helpers: fetching series info,
// reading remote JSON and text, and parsing episode entries into playlist items.
// Members used here but declared in other parts of the file:
//   private fun JsonObject.string(key: String): String?
//   private fun JSONObject.optCleanString(key: String): String?
//   private fun JSONObject.optFirstString(key: String): String?
//   private fun groupedSeriesEpisodes(value: Any?): List<Pair<Int, List<JSONObject>>>
//   private fun JSONObject.addedCandidateJson(): String
//   private fun JSONObject.descriptionCandidateJson(): String
//   private fun encodeUrl(value: String): String
//   private fun decodeUrl(value: String): String
//   private fun proxyCatalogImage(url: String?): String
//   private fun String.normalizeCatalogKey(): String

private val catalogJson = Json {
    // Lenient parsing with unknown keys ignored lets loosely formed catalog responses parse.
    // Values such as NaN or Infinity are also accepted.
    ignoreUnknownKeys = true
    isLenient = true
    allowSpecialFloatingPointValues = true
}

/**
 * Every failure (network, parse or lookup) ends in an empty SeriesInfoLoad, so callers never see
 * an exception.
 */
private suspend fun fetchSeriesInfo(item: PlaylistItem): SeriesInfoLoad {
    return withContext(Dispatchers.IO) {
        // URLs without the "series:" scheme yield an empty load without any request.
        val parts = seriesParts(item.url) ?: return@withContext SeriesInfoLoad()
        runCatching {
            val firstLoad = loadSeriesInfo(parts, parts.id, item)
            if (firstLoad.episodes.isNotEmpty()) return@runCatching firstLoad

            // A series with no episodes is looked up again by id or name in the full series list.
            // The retry runs only when that lookup finds a different id.
            val realSeriesId = findSeriesIdByName(parts, item)
            if (realSeriesId != null && realSeriesId != parts.id) {
                val retryLoad = loadSeriesInfo(parts, realSeriesId, item)
                // If the retry is also empty, the first load is kept along with its details.
                if (retryLoad.episodes.isNotEmpty()) retryLoad else firstLoad
            } else {
                firstLoad
            }
        }.getOrDefault(SeriesInfoLoad())
    }
}

private fun loadSeriesInfo(parts: SeriesParts, seriesId: String, item: PlaylistItem): SeriesInfoLoad {
    val url = "${parts.base}/player_api.php?username=${encodeUrl(parts.username)}&password=${encodeUrl(parts.password)}&action=get_series_info&series_id=${encodeUrl(seriesId)}"
    val root = JSONObject(readCatalogText(url))
    // Some responses have no "info" object, so fields are read from the root instead.
    val info = root.optJSONObject("info") ?: root
    val backdropPath = info.optCleanString("backdrop_path")
        ?: info.optFirstString("backdrop_path")
        ?: info.optFirstString("backdrop")
    val details = CatalogDetails(
        description = info.descriptionCandidateJson().ifBlank { item.description },
        year = info.optCleanString("releaseDate")?.take(4) ?: info.optCleanString("release_date")?.take(4) ?: info.optCleanString("releasedate")?.take(4) ?: info.optCleanString("year").orEmpty(),
        rating = info.optCleanString("rating") ?: info.optCleanString("rating_5based") ?: item.rating,
        genre = info.optCleanString("genre") ?: item.group,
        director = info.optCleanString("director").orEmpty(),
        backdropUrl = proxyCatalogImage(backdropPath),
        posterUrl = proxyCatalogImage(info.optCleanString("cover") ?: info.optCleanString("movie_image") ?: item.logo)
    )
    val episodes = mutableListOf<PlaylistItem>()
    groupedSeriesEpisodes(root.opt("episodes")).forEach { (seasonNumber, seasonEpisodes) ->
        seasonEpisodes.forEachIndexed { index, episode ->
            val episodeId = episode.optCleanString("id") ?: episode.optCleanString("stream_id") ?: return@forEachIndexed
            val episodeInfo = episode.optJSONObject("info")
            val extension = episode.optCleanString("container_extension") ?: "mp4"
            val rawTitle = episode.optCleanString("title")
            // A number parsed from the title is trusted only above 1. Otherwise the position is
            // used, e.g. the third entry becomes 3.
            val episodeNumber = episode.optCleanString("episode_num")?.toIntOrNull()
                ?: episodeNumber(rawTitle.orEmpty())?.takeIf { it > 1 }
                ?: index + 1
            // Season 1, episode 7 gives "S01E07". Numbers of 100 or more stay unpadded.
            val label = "S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}"
            // Titles already tagged like "S02E10" or "s2 ep10" are kept as they are, so no second
            // label is added.
            val hasEpisodeTag = rawTitle?.contains(Regex("\\bS\\d{1,3}\\s*(?:E|EP)\\d{1,3}\\b", RegexOption.IGNORE_CASE)) == true
            val title = if (hasEpisodeTag) {
                rawTitle.orEmpty()
            } else {
                "${displaySeriesName(item.name)} $label - ${rawTitle ?: "Episódio $episodeNumber"}"
            }
            episodes.add(
                PlaylistItem(
                    name = title,
                    url = "${parts.base}/series/${parts.username}/${parts.password}/$episodeId.$extension",
                    logo = proxyCatalogImage(episodeInfo?.let { it.optCleanString("movie_image") ?: it.optCleanString("cover") } ?: details.posterUrl ?: item.logo),
                    group = item.group,
                    contentType = ContentType.SERIES,
                    rating = episodeInfo?.let { it.optCleanString("rating") } ?: details.rating.ifBlank { item.rating },
                    added = episode.addedCandidateJson().ifBlank { episodeInfo?.let { it.addedCandidateJson() }.orEmpty() },
                    description = episodeInfo?.let { it.descriptionCandidateJson() }.orEmpty()
                )
            )
        }
    }
    // Order by season, then episode number, then name.
    return SeriesInfoLoad(
        details,
        episodes.sortedWith(
            compareBy<PlaylistItem>(
                { Regex("\\bS(\\d{1,3})", RegexOption.IGNORE_CASE).find(it.name)?.groupValues?.get(1)?.toIntOrNull() },
                { episodeNumber(it.name) },
                { it.name }
            )
        )
    )
}

private fun findSeriesIdByName(parts: SeriesParts, item: PlaylistItem): String? {
    val seriesUrl = "${parts.base}/player_api.php?username=${encodeUrl(parts.username)}&password=${encodeUrl(parts.password)}&action=get_series"
    val targetName = item.name.let(::displaySeriesName).let(String::normalizeCatalogKey)
    // The first match wins. The returned id is "series_id" when present, else "stream_id".
    return readCatalogArray(seriesUrl).firstOrNull { series ->
        series.string("series_id") == parts.id ||
            series.string("stream_id") == parts.id ||
            series.string("name")?.let(String::normalizeCatalogKey) == targetName
    }?.let { it.string("series_id") ?: it.string("stream_id") }
}

private fun seriesParts(url: String): SeriesParts? {
    if (!url.startsWith("series:")) return null
    val encodedParts = url.removePrefix("series:")
    if (encodedParts.startsWith("//")) return null
    val parts = encodedParts.split("|")
    // Fewer than four pipe-separated fields give null. Extra fields are ignored.
    if (parts.size < 4) return null
    return SeriesParts(decodeUrl(parts[0]), decodeUrl(parts[1]), decodeUrl(parts[2]), decodeUrl(parts[3]))
}

private fun readCatalogJson(url: String): JsonObject = readCatalogElement(url).jsonObject

private fun readCatalogText(url: String): String {
    val connection = AppNetwork.openConnection(url)
    connection.connectTimeout = 12000
    connection.readTimeout = 30000
    // The connection is always released, even when reading throws.
    return try {
        connection.inputStream.bufferedReader().use(BufferedReader::readText)
    } finally {
        connection.disconnect()
    }
}

/**
 * A non-array response gives an empty list, and non-object elements are dropped. Malformed JSON
 * still throws from readCatalogElement.
 */
private fun readCatalogArray(url: String): List<JsonObject> = readCatalogElement(url).jsonArrayOrNull()
    ?.mapNotNull { it.jsonObjectOrNull() }
    .orEmpty()

private fun readCatalogElement(url: String): JsonElement {
    val connection = AppNetwork.openConnection(url)
    connection.connectTimeout = 12000
    connection.readTimeout = 30000
    return try {
        catalogJson.parseToJsonElement(connection.inputStream.bufferedReader().use(BufferedReader::readText))
    } finally {
        connection.disconnect()
    }
}

private fun JsonElement.jsonObjectOrNull(): JsonObject? = runCatching { jsonObject }.getOrNull()

private fun JsonElement.jsonArrayOrNull(): JsonArray? = runCatching { jsonArray }.getOrNull()
