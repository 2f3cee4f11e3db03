/*
 * Carries a catalog item's descriptive fields; text defaults to empty, URLs to null.
 */
package com.zenvivex.app.ui

data class CatalogDetails(
    val overview: String = "",
    val year: String = "",
    val rating: String = "",
    val genre: String = "",
    val director: String = "",
    val backdropUrl: String? = null,
    val posterUrl: String? = null,
)
