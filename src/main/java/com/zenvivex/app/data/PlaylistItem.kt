/*
 * Defines an immutable, serializable playlist entry: a name and URL, plus an optional logo,
 * category, content type and metadata.
 */
package com.zenvivex.app.data

import kotlinx.serialization.Serializable

/**
 * Only name and url are required; when other fields are missing from decoded input, they take
 * their defaults.
 */
@Serializable
data class PlaylistItem(
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String = "Sem categoria",
    val type: ContentType = ContentType.LIVE,
    val epgChannelId: String? = null,
    val rating: String = "",
    val addedAt: String = "",
    val description: String = ""
)
