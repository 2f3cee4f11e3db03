/*
 * Builds Media3 playback inputs from a stream URL: a list of alternate URLs to try, a MediaItem
 * whose MIME type is guessed from the path, and a readable message for playback failures. The
 * three functions share no state and can be called in any order.
 */
package com.zenvivex.app.ui

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.util.Locale

fun streamUrlVariants(url: String): List<String> {
    // A linked set keeps insertion order, so the original URL stays first and duplicate variants
    // added below are dropped.
    val variants = linkedSetOf(url)
    val lower = url.lowercase(Locale.ROOT)
    if (lower.endsWith(".ts")) {
        // Example: "a/live/x.ts" gives "a/live/x.m3u8", "a/live/x", then "a/x.ts" from the /live/
        // rule.
        val withoutExtension = url.dropLast(3)
        variants += "$withoutExtension.m3u8"
        variants += withoutExtension
    }
    if (lower.endsWith(".m3u8")) {
        val withoutExtension = url.dropLast(5)
        variants += "$withoutExtension.ts"
        variants += withoutExtension
    }
    if (lower.contains("/live/")) {
        variants += url.replace("/live/", "/")
    }
    return variants
        .flatMap { buildList {
            add(it)
            // Each https variant is followed by its plain http twin, and distinct() removes any
            // repeats the flattening creates.
            if (it.startsWith("https://", ignoreCase = true)) add("http://" + it.substringAfter("://"))
        } }
        .distinct()
}

fun mediaItemForStream(url: String, subtitleUrl: String? = null): MediaItem {
    val lower = url.lowercase(Locale.ROOT)
    val mimeType = when {
        lower.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
        // Any path containing /live/ is treated as MPEG-TS unless it ends in .m3u8, because that
        // branch is checked first.
        lower.endsWith(".ts") || lower.contains("/live/") -> MimeTypes.VIDEO_MP2T
        lower.endsWith(".mp4") -> MimeTypes.VIDEO_MP4
        else -> null
    }
    return MediaItem.Builder()
        .setUri(url)
        .apply {
            if (mimeType != null) setMimeType(mimeType)
            if (lower.contains("/live/")) {
                setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(3_000)
                        .setMinPlaybackSpeed(0.97f)
                        .setMaxPlaybackSpeed(1.03f)
                        .build()
                )
            }
            if (!subtitleUrl.isNullOrBlank()) {
                setSubtitleConfigurations(
                    listOf(
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                            .setLanguage("pt-BR")
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()
                    )
                )
            }
        }
        .build()
}

fun streamErrorMessage(error: PlaybackException): String {
    // Walks the cause chain so an HTTP status nested under wrapper exceptions is reported;
    // otherwise the Media3 error code name is returned.
    var current: Throwable? = error
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) return "Servidor retornou HTTP ${current.responseCode}"
        current = current.cause
    }
    return error.errorCodeName
}
