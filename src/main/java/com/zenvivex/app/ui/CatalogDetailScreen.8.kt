package com.zenvivex.app.ui

import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }

private fun JsonObject.addedCandidate(): String =
    listOf("added", "last_modified", "last_updated", "updated", "modified")
        .firstNotNullOfOrNull { string(it) }
        .orEmpty()

private fun JsonObject.descriptionCandidate(): String =
    listOf("plot", "description", "overview", "sinopse", "short_description")
        .firstNotNullOfOrNull { string(it) }
        .orEmpty()

private fun JSONObject.optCleanString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = optString(key, "").trim()
    // optString returns nested objects and arrays as JSON text, so values starting with "{" or "["
    // are treated as absent.
    if (value.isBlank() || value == "null" || value == "[]" || value.startsWith("{") || value.startsWith("[")) return null
    return value
}

private fun JSONObject.optFirstString(key: String): String? {
    val array = optJSONArray(key) ?: return null
    return (0 until array.length())
        .asSequence()
        .mapNotNull { index -> array.optString(index, "").trim().takeIf { it.isNotBlank() && it != "null" } }
        .firstOrNull()
}

private fun JSONArray.jsonObjects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

private fun JSONObject.valuesAsJsonObjects(): List<JSONObject> =
    keys().asSequence()
        .toList()
        .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        .mapNotNull { optJSONObject(it) }

private fun JSONObject.isEpisodeObject(): Boolean {
    // && binds tighter than ||, so a title counts only together with container_extension.
    return optCleanString("id") != null ||
        optCleanString("stream_id") != null ||
        optCleanString("title") != null && optCleanString("container_extension") != null
}

private fun JSONObject.seasonFromEpisode(defaultSeason: Int = 1): Int {
    return optCleanString("season")?.toIntOrNull()?.takeIf { it > 0 }
        ?: optCleanString("season_num")?.toIntOrNull()?.takeIf { it > 0 }
        ?: seasonNumber(optCleanString("title").orEmpty()).takeIf { it > 0 }
        ?: defaultSeason
}

private fun List<JSONObject>.groupBySeason(defaultSeason: Int = 1): List<Pair<Int, List<JSONObject>>> {
    // Seasons come out ascending, and episodes keep their input order within each season.
    return groupBy { it.seasonFromEpisode(defaultSeason) }
        .toSortedMap()
        .map { (season, episodes) -> season to episodes }
}

// Accepts either a flat episode array or an object keyed by season (or holding episodes directly).
private fun groupedSeriesEpisodes(value: Any?): List<Pair<Int, List<JSONObject>>> {
    return when (value) {
        is JSONArray -> value.jsonObjects().groupBySeason()
        is JSONObject -> {
            // Numeric keys sort ascending ("10", "2", "x" gives 2, 10, x). Non-numeric keys go
            // last in their original order.
            val keys = value.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            // Values that are episodes themselves make this a flat map, so season-keyed lists are
            // ignored and each episode's own fields decide its season.
            val directEpisodes = keys.mapNotNull { value.optJSONObject(it) }.filter { it.isEpisodeObject() }
            if (directEpisodes.isNotEmpty()) {
                return directEpisodes.groupBySeason()
            }
            keys.mapNotNull { season ->
                val list = value.optJSONArray(season)?.jsonObjects()
                    ?: value.optJSONObject(season)?.valuesAsJsonObjects()
                    ?: return@mapNotNull null
                // Seasons with no episode objects are dropped.
                if (list.isEmpty()) return@mapNotNull null
                // The season key wins when it is a positive number. Otherwise the first episode's
                // stated season is used, then a title-derived season only above 1, then 1.
                val detectedSeason = season.toIntOrNull()?.takeIf { it > 0 }
                    ?: list.firstNotNullOfOrNull { episode ->
                        episode.optCleanString("season")?.toIntOrNull()
                            ?: episode.optCleanString("season_num")?.toIntOrNull()
                            ?: seasonNumber(episode.optCleanString("title").orEmpty()).takeIf { it > 1 }
                    }
                    ?: 1
                detectedSeason to list
            }
        }
        else -> emptyList()
    }
}

private fun JSONObject.addedCandidateJson(): String =
    listOf("added", "last_modified", "last_updated", "updated", "modified")
        .firstNotNullOfOrNull { optCleanString(it) }
        .orEmpty()

private fun JSONObject.descriptionCandidateJson(): String =
    listOf("plot", "description", "overview", "sinopse", "short_description")
        .firstNotNullOfOrNull { optCleanString(it) }
        .orEmpty()

private fun JsonObject.arrayFirstString(key: String): String? {
    return this[key]?.jsonArrayOrNull()?.firstOrNull()?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }
}

private fun encodeUrl(value: String): String = URLEncoder.encode(value, "UTF-8")

private fun decodeUrl(value: String): String = URLDecoder.decode(value, "UTF-8")

private fun proxyCatalogImage(url: String?): String? {
    if (url.isNullOrBlank()) return null
    // URLs already on the proxy host are returned unchanged, so they are never wrapped twice.
    if (url.startsWith("https://api.example")) return url
    return "https://api.example".trimEnd('/') + "/api/image?url=" + encodeUrl(url)
}

/**
 * "Star Wars: Episódio I" becomes "star wars episódio i".
 */
private fun String.normalizeCatalogKey(): String = lowercase()
    .replace(Regex("[^a-z0-9áàâãéêíóôõúçñ]+"), " ")
    .replace(Regex("\\s+"), " ")
    .trim()
