/*
 * Holds one subtitle search hit; season and episode are nullable for results without them.
 */
package com.zenvivex.app.ui

data class SubtitleSearchResult(
    val fileId: Int,
    val releaseName: String,
    val fileName: String,
    val featureTitle: String,
    val language: String,
    val season: Int?,
    val episode: Int?,
    val downloads: Int,
    val rating: String,
)
