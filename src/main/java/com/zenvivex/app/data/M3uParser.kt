/*
 * Turns M3U playlist text into PlaylistItem entries. Lines are trimmed and blank ones dropped.
 * Each #EXTINF line stores pending metadata, which the next line not starting with "#" consumes as
 * its stream URL; the metadata is then reset. Attributes are read by attr, trying several fallback
 * keys, and inferType picks live, movie or series from the URL path, then from the group and URL
 * text.
 */
package com.zenvivex.app.data

import java.io.BufferedReader
import java.io.StringReader
import java.net.URI
import java.util.Locale

class M3uParser {
    fun parse(text: String): List<PlaylistItem> = parse(BufferedReader(StringReader(text)))

    /**
     * useLines closes the reader once the sequence is consumed. A URL with no preceding #EXTINF
     * gets the default values below.
     */
    fun parse(reader: BufferedReader): List<PlaylistItem> = reader.useLines { lines ->
        var name = ""
        var logo: String? = null
        var group = "Sem categoria"
        var epgId: String? = null
        var addedAt = ""
        var plot = ""
        val result = mutableListOf<PlaylistItem>()
        lines.map { it.trim() }.filter { it.isNotBlank() }.forEach { line ->
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // The title follows the first comma outside the quoted attribute values.
                    name = attr(line, "tvg-name") ?: Regex("^(?:\"[^\"]*\"|'[^']*'|[^,])*?,(.*)$").find(line)?.groupValues?.get(1)?.trim() ?: "Canal"
                    logo = attr(line, "tvg-logo") ?: attr(line, "tvg_logo") ?: attr(line, "stream_icon") ?: attr(line, "logo") ?: attr(line, "icon")
                    group = attr(line, "group-title") ?: "Sem categoria"
                    epgId = attr(line, "tvg-id")
                    addedAt = attr(line, "added")
                        ?: attr(line, "last-modified")
                        ?: attr(line, "last_modified")
                        ?: attr(line, "last-updated")
                        ?: attr(line, "last_updated")
                        ?: ""
                    plot = attr(line, "plot")
                        ?: attr(line, "description")
                        ?: attr(line, "overview")
                        ?: attr(line, "sinopse")
                        ?: ""
                }
                // Other directives such as #EXTM3U are ignored and leave pending metadata intact.
                line.startsWith("#") -> Unit
                else -> {
                    val url = line
                    val cleanName = name.ifBlank { url.substringAfterLast("/") }
                    result += PlaylistItem(
                        name = cleanName,
                        url = url,
                        logo = logo,
                        group = group,
                        type = inferType(group, url),
                        epgChannelId = epgId,
                        addedAt = addedAt,
                        description = plot,
                    )
                    // Without this reset, one entry's metadata would carry over to a following
                    // bare URL.
                    name = ""; logo = null; epgId = null; addedAt = ""; group = "Sem categoria"; plot = ""
                }
            }
        }
        result
    }

    // Reads an attribute value that may be double-quoted, single-quoted or bare
    private fun attr(line: String, name: String): String? {
        // The name must start the line or follow whitespace, so "tvg-logo" is not matched inside
        // "x-tvg-logo". Bare values stop at whitespace or a comma.
        val regex = Regex("(?:^|\\s)${Regex.escape(name)}\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))", RegexOption.IGNORE_CASE)
        val match = regex.find(line) ?: return null
        // Takes the first non-blank capture among the three value forms, so an empty quoted value
        // gives null.
        val raw = match.groupValues.drop(1).firstOrNull { !it.isBlank() } ?: return null
        // The literal text "null" counts as absent.
        return raw.replace("\\/", "/").replace("&amp;", "&").takeIf { it.isNotBlank() && it != "null" }
    }

    private fun inferType(group: String, url: String): ContentType {
        // If the URL cannot be parsed as a URI, the whole lowercased URL stands in as the path.
        val path = runCatching { URI(url).path.orEmpty().lowercase(Locale.ROOT) }.getOrDefault(url.lowercase(Locale.ROOT))
        val text = "$group $url".lowercase(Locale.ROOT)

        // Order matters. For example, "/movie/1.ts" is MOVIE, while group "Series" with a ".m3u8"
        // URL falls through to LIVE.
        return when {
            path.contains("/live/") -> ContentType.LIVE
            path.contains("/movie/") || path.contains("/vod/") -> ContentType.MOVIE
            path.contains("/series/") || path.contains("/serie/") -> ContentType.SERIES
            isVodFile(path) && !looksLikeLiveStream(path) -> ContentType.MOVIE
            listOf("series", "serie", "temporada").any { text.contains(it) } && !looksLikeLiveStream(path) -> ContentType.SERIES
            else -> ContentType.LIVE
        }
    }

    private fun isVodFile(path: String): Boolean = listOf(".mp4", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".m4v").any(path::endsWith)
    private fun looksLikeLiveStream(path: String): Boolean = path.contains("/live/") || path.endsWith(".ts") || path.endsWith(".m3u8")
}
