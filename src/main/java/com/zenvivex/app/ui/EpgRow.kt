package com.zenvivex.app.ui

/**
 * File-private. time is held as plain text rather than a time type.
 */
private data class EpgRow(val time: String, val title: String)
