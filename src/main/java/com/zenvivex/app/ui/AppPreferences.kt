/*
 * Persists user settings in one private SharedPreferences file: list format, parental PIN,
 * selected server id, hidden and locked category sets kept per content type, and live-channel
 * favorites and watch history. Getters read the stored value on each call and fall back to a
 * default when it is missing. The set and list setters read the current value, change a copy and
 * write it back with apply(), so writes are asynchronous. repairApp builds on clearHistory and
 * also wipes catalog caches and the app cache directories.
 */
package com.zenvivex.app.ui

import android.content.Context
import android.content.SharedPreferences
import com.zenvivex.app.data.ContentType
import com.zenvivex.app.data.ListFormat
import java.io.File

object AppPreferences {
    private const val PREFS = "portal_settings"
    private const val KEY_FORMAT = "list_format"
    private const val KEY_PARENTAL_PIN = "parental_pin"
    private const val KEY_CURRENT_SERVER_ID = "current_server_id"
    private const val KEY_RECENT_LIVE = "recent_live"
    private const val KEY_LAST_LIVE = "last_live"
    private const val KEY_FAVORITE_LIVE = "favorite_live"
    /**
     * Both reading and writing the recent-live history trim it to this many entries.
     */
    private const val MAX_RECENT_LIVE = 12

    /**
     * An absent key yields the MPEGTS name. A stored name that matches no ListFormat constant
     * makes valueOf throw, and runCatching turns that into MPEGTS as well.
     */
    fun listFormat(context: Context): ListFormat =
        runCatching { ListFormat.valueOf(prefs(context).getString(KEY_FORMAT, ListFormat.MPEGTS.name).orEmpty()) }
            .getOrDefault(ListFormat.MPEGTS)

    fun setListFormat(context: Context, format: ListFormat) {
        prefs(context).edit().putString(KEY_FORMAT, format.name).apply()
    }

    fun parentalPin(context: Context): String =
        prefs(context).getString(KEY_PARENTAL_PIN, "0000") ?: "0000"

    fun setParentalPin(context: Context, pin: String) {
        // A blank PIN is stored as the same default a missing key returns, so an empty PIN is
        // never saved.
        prefs(context).edit().putString(KEY_PARENTAL_PIN, pin.ifBlank { "0000" }).apply()
    }

    fun currentServerId(context: Context): String =
        prefs(context).getString(KEY_CURRENT_SERVER_ID, "").orEmpty()

    fun setCurrentServerId(context: Context, serverId: String) {
        prefs(context).edit().putString(KEY_CURRENT_SERVER_ID, serverId).apply()
    }

    /**
     * Each ContentType gets its own key, the prefix plus the constant's name, so categories with
     * the same name are tracked separately per type.
     */
    fun hiddenCategories(context: Context, type: ContentType): Set<String> =
        prefs(context).getStringSet("hidden_${type.name}", emptySet()).orEmpty().toSet()

    fun setCategoryHidden(context: Context, type: ContentType, category: String, hidden: Boolean) {
        val next = hiddenCategories(context, type).toMutableSet()
        if (hidden) next += category else next -= category
        prefs(context).edit().putStringSet("hidden_${type.name}", next).apply()
    }

    fun lockedCategories(context: Context, type: ContentType): Set<String> =
        prefs(context).getStringSet("locked_${type.name}", emptySet()).orEmpty().toSet()

    fun unlockedAdultCategories(context: Context, type: ContentType): Set<String> =
        prefs(context).getStringSet("unlocked_adult_${type.name}", emptySet()).orEmpty().toSet()

    /**
     * Keeps the category in exactly one of the locked and unlocked_adult sets. Both sets are
     * written in one edit, so they change together.
     */
    fun setCategoryLocked(context: Context, type: ContentType, category: String, locked: Boolean) {
        val next = lockedCategories(context, type).toMutableSet()
        val nextUnlocked = unlockedAdultCategories(context, type).toMutableSet()
        if (locked) {
            next += category
            nextUnlocked -= category
        } else {
            next -= category
            nextUnlocked += category
        }
        prefs(context).edit()
            .putStringSet("locked_${type.name}", next)
            .putStringSet("unlocked_adult_${type.name}", nextUnlocked)
            .apply()
    }

    /**
     * Stored as one newline-joined string (a URL may hold "|", never a line break) so the order is
     * kept, which a string set would not do. An empty value splits to a single blank entry, which
     * is filtered out.
     */
    fun recentLiveUrls(context: Context): List<String> =
        prefs(context)
            .getString(KEY_RECENT_LIVE, "")
            .orEmpty()
            .split("\n")
            .filter { it.isNotBlank() }
            .take(MAX_RECENT_LIVE)

    fun favoriteLiveUrls(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_FAVORITE_LIVE, emptySet()).orEmpty().toSet()

    fun isLiveFavorite(context: Context, itemUrl: String): Boolean =
        itemUrl in favoriteLiveUrls(context)

    fun setLiveFavorite(context: Context, itemUrl: String, favorite: Boolean) {
        val next = favoriteLiveUrls(context).toMutableSet()
        if (favorite) next += itemUrl else next -= itemUrl
        prefs(context).edit().putStringSet(KEY_FAVORITE_LIVE, next).apply()
    }

    fun lastLiveUrl(context: Context): String =
        prefs(context).getString(KEY_LAST_LIVE, "").orEmpty()

    /**
     * Moves the URL to the front and also makes it the last-watched value. With history [a, b, c],
     * watching b gives [b, a, c]. With twelve entries, a new URL drops the last one. Blank URLs
     * are skipped.
     */
    fun markLiveWatched(context: Context, itemUrl: String) {
        if (itemUrl.isBlank()) return
        val recent = recentLiveUrls(context)
            .filterNot { it == itemUrl }
            .let { listOf(itemUrl) + it }
            .take(MAX_RECENT_LIVE)
        prefs(context).edit()
            .putString(KEY_LAST_LIVE, itemUrl)
            .putString(KEY_RECENT_LIVE, recent.joinToString("\n"))
            .apply()
    }

    /**
     * Removes the live history, last-watched and recent_series keys, then calls
     * MovieUserData.clearHistory.
     */
    fun clearHistory(context: Context) {
        prefs(context).edit()
            .remove(KEY_RECENT_LIVE)
            .remove("recent_series")
            .remove(KEY_LAST_LIVE)
            .apply()
        prefs(context).edit().remove(KEY_RECENT_LIVE).apply()
        MovieUserData.clearHistory(context)
    }

    /**
     * Runs clearHistory on the application context, empties the catalog_cache preferences and
     * deletes the catalog_cache directory under filesDir, cacheDir and codeCacheDir. Each deletion
     * is wrapped in runCatching, so a failure does not stop the ones after it.
     */
    fun repairApp(context: Context) {
        val appContext = context.applicationContext
        clearHistory(appContext)
        context.getSharedPreferences("catalog_cache", Context.MODE_PRIVATE).edit().clear().apply()
        runCatching { File(appContext.filesDir, "catalog_cache").deleteRecursively() }
        runCatching { appContext.cacheDir.deleteRecursively() }
        runCatching { appContext.codeCacheDir.deleteRecursively() }
    }

    /**
     * Every setting goes through this single private file named by PREFS.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
