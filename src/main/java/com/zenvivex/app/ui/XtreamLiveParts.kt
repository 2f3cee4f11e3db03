package com.zenvivex.app.ui

private data class XtreamLiveParts(
    val base: String,
    val username: String,
    val password: String,
    val streamId: String,
)
