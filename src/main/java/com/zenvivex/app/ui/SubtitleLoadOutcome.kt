package com.zenvivex.app.ui

private data class SubtitleLoadOutcome(
    val url: String? = null,
    val name: String = "",
    val options: List<SubtitleSearchResult> = emptyList(),
    val index: Int = 0,
    val error: String? = null,
)
