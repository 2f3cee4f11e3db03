/*
 * Stores favorites and playback progress in one private SharedPreferences file, keyed by a prefix
 * plus an item URL or a series key. Saves write per-URL position and duration, and for series also
 * a per-series copy and the last episode URL, which the readers and watched sets then query.
 * Progress under one minute is never stored, and each watched check uses the same 60 000 ms
 * threshold. clearHistory drops only progress keys and keeps favorites, while clearAll removes
 * everything.
 */
package com.zenvivex.app.ui

import android.content.Context
import android.content.SharedPreferences
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.PlaylistItem

/**
 * Favoritos y progreso de reproducción.
 */
object MovieUserData {
    private const val PREFS = "movie_user_data"
    private const val FAVORITE_PREFIX = "favorite_"
    private const val POSITION_PREFIX = "position_"
    private const val DURATION_PREFIX = "duration_"
    private const val SERIES_POSITION_PREFIX = "series_position_"
    private const val SERIES_DURATION_PREFIX = "series_duration_"
    private const val SERIES_LAST_URL_PREFIX = "series_last_url_"

    fun isFavorite(context: Context, item: PlaylistItem): Boolean {
        return prefs(context).getBoolean(FAVORITE_PREFIX + favoriteKey(item), false)
    }

    fun setFavorite(context: Context, item: PlaylistItem, favorite: Boolean) {
        prefs(context).edit().putBoolean(FAVORITE_PREFIX + favoriteKey(item), favorite).apply()
    }

    fun watchedPosition(context: Context, item: PlaylistItem): Long {
        return prefs(context).getLong(POSITION_PREFIX + item.url, 0L)
    }

    fun watchedDuration(context: Context, item: PlaylistItem): Long {
        return prefs(context).getLong(DURATION_PREFIX + item.url, 0L)
    }

    fun seriesWatchedPosition(context: Context, item: PlaylistItem): Long {
        return prefs(context).getLong(SERIES_POSITION_PREFIX + seriesKeyForPrefs(item), 0L)
    }

    fun seriesWatchedDuration(context: Context, item: PlaylistItem): Long {
        return prefs(context).getLong(SERIES_DURATION_PREFIX + seriesKeyForPrefs(item), 0L)
    }

    fun lastSeriesEpisodeUrl(context: Context, item: PlaylistItem): String {
        return prefs(context).getString(SERIES_LAST_URL_PREFIX + seriesKeyForPrefs(item), "") ?: ""
    }

    fun saveProgress(context: Context, item: PlaylistItem, positionMs: Long, durationMs: Long) {
        // Returns without writing when the position is under 60 000 ms, so a 45-second view
        // neither creates progress nor overwrites earlier progress.
        if (positionMs < 60_000L) return
        val editor = prefs(context).edit()
            .putLong(POSITION_PREFIX + item.url, positionMs)
            .putLong(DURATION_PREFIX + item.url, durationMs)
        // When the item itself is a series, the same position and its own URL are also written
        // under its series key, so it becomes that series' last-episode pointer.
        if (item.type == ContentType.SERIES) {
            val seriesKey = seriesKeyForPrefs(item)
            editor
                .putLong(SERIES_POSITION_PREFIX + seriesKey, positionMs)
                .putLong(SERIES_DURATION_PREFIX + seriesKey, durationMs)
                .putString(SERIES_LAST_URL_PREFIX + seriesKey, item.url)
        }
        editor.apply()
    }

    fun saveSeriesProgress(context: Context, seriesItem: PlaylistItem, episodeItem: PlaylistItem, positionMs: Long, durationMs: Long) {
        // Applies the same threshold, but the series entries are keyed by the parent series item
        // while the position keys use the episode URL. This lets the parent find where viewing
        // stopped.
        if (positionMs < 60_000L) return
        prefs(context).edit()
            .putLong(POSITION_PREFIX + episodeItem.url, positionMs)
            .putLong(DURATION_PREFIX + episodeItem.url, durationMs)
            .putLong(SERIES_POSITION_PREFIX + seriesKeyForPrefs(seriesItem), positionMs)
            .putLong(SERIES_DURATION_PREFIX + seriesKeyForPrefs(seriesItem), durationMs)
            .putString(SERIES_LAST_URL_PREFIX + seriesKeyForPrefs(seriesItem), episodeItem.url)
            .apply()
    }


    /** True solo cuando el progreso guardado llega al menos a un minuto. */
    fun isRecentlyWatched(context: Context, item: PlaylistItem): Boolean {
        // Only series items whose URL starts with series: read the per-series entry. Anything
        // else, including a series-typed item with a plain URL, uses its own URL's position.
        return if (item.type == ContentType.SERIES && item.url.startsWith("series:")) {
            seriesWatchedPosition(context, item) >= 60_000L
        } else {
            watchedPosition(context, item) >= 60_000L
        }
    }

    fun watchedUrls(context: Context): Set<String> {
        // Keys starting with series_position_ do not begin with position_, so this returns only
        // per-URL entries of at least one minute.
        return prefs(context).all.keys
            .asSequence()
            .filter { it.startsWith(POSITION_PREFIX) }
            .map { it.removePrefix(POSITION_PREFIX) }
            .filter { prefs(context).getLong(POSITION_PREFIX + it, 0L) >= 60_000L }
            .toSet()
    }

    fun watchedSeriesKeys(context: Context): Set<String> {
        return prefs(context).all.keys
            .asSequence()
            .filter { it.startsWith(SERIES_POSITION_PREFIX) }
            .map { it.removePrefix(SERIES_POSITION_PREFIX) }
            .filter { key -> prefs(context).getLong(SERIES_POSITION_PREFIX + key, 0L) >= 60_000L }
            .toSet()
    }

    fun favoriteUrls(context: Context): Set<String> {
        return prefs(context).all.keys
            .asSequence()
            .filter { it.startsWith(FAVORITE_PREFIX) && prefs(context).getBoolean(it, false) }
            .map { it.removePrefix(FAVORITE_PREFIX) }
            .toSet()
    }

    fun clearHistory(context: Context) {
        val editor = prefs(context).edit()
        prefs(context).all.keys
            .filter {
                // Favorite keys match none of these prefixes, so favorites survive a history
                // clear.
                it.startsWith(POSITION_PREFIX) ||
                    it.startsWith(DURATION_PREFIX) ||
                    it.startsWith(SERIES_POSITION_PREFIX) ||
                    it.startsWith(SERIES_DURATION_PREFIX) ||
                    it.startsWith(SERIES_LAST_URL_PREFIX)
            }
            .forEach(editor::remove)
        editor.apply()
    }

    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Every item of type SERIES with the same series key shares one favorite flag, stored as
     * favorite_series_ plus that key.
     */
    private fun favoriteKey(item: PlaylistItem): String {
        return if (item.type == ContentType.SERIES) {
            "series_" + seriesKeyForPrefs(item)
        } else {
            item.url
        }
    }

    private fun seriesKeyForPrefs(item: PlaylistItem): String {
        // Falls back to the lowercased, trimmed item name when seriesTitleKey returns a blank
        // string.
        return seriesTitleKey(item).ifBlank { item.name.lowercase().trim() }
    }
}
