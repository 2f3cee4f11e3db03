package com.zenvivex.app.ui

private data class SeriesParts(
    val base: String,
    val username: String,
    val password: String,
    val id: String,
)
