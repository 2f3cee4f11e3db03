package com.zenvivex.app.ui

private data class TrackChoice(
    val label: String,
    val index: Int,
    val groupIndex: Int,
    val trackIndex: Int,
)
