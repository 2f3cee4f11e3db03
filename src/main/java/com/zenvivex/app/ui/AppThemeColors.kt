/*
 * Defines the app's fixed palette as ARGB color constants and two brushes built from them. The
 * selection brush blends the three Purple shades diagonally across the drawn area. The graphite
 * brush blends the two graphite shades from top to bottom.
 */
package com.zenvivex.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val AppBlack = Color(0xFF020712)
val AppPanel = Color(0xFF050B14)
val AppPanelSoft = Color(0xFF08111F)
val AppGraphite = Color(0xFF1A1D24)
val AppGraphiteLight = Color(0xFF252A34)
val AppBorder = Color(0xFF303645)
val AppPurple = Color(0xFF0E3A86)
val AppPurpleSoft = Color(0xFF1557B7)
val AppPurpleDark = Color(0xFF061E45)
val AppPurpleBorder = Color(0xFFFFD400)
val AppText = Color(0xFFF4F6FB)
val AppSoft = Color(0xFFB9C3DA)
val AppSlate = Color(0xFFCBD5E1)
val AppMuted = Color(0xFF8A93A8)

fun purpleSelectionBrush(): Brush =
    Brush.linearGradient(listOf(AppPurpleSoft, AppPurple, AppPurpleDark))

fun graphiteBrush(): Brush =
    Brush.verticalGradient(listOf(AppGraphiteLight, AppGraphite))
