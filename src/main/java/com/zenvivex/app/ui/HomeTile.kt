package com.zenvivex.app.ui

import androidx.compose.ui.graphics.Color
import com.zenvivex.app.data.ContentType

/**
 * Data class, so tiles with equal fields compare equal.
 */
private data class HomeTile(val title: String, val subtitle: String, val type: ContentType, val accent: Color)
