package com.zenvivex.app.ui

import com.zenvivex.app.data.PlaylistItem

private data class SeriesInfoLoad(
    val details: CatalogDetails = CatalogDetails(),
    val episodes: List<PlaylistItem> = emptyList(),
)
