/*
 * Derives one scale factor from the screen's dp size and applies it to Dp and TextUnit values, so
 * sizes follow the device.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun rememberTvScale(): Float {
    val config = LocalConfiguration.current
    val width = config.screenWidthDp.coerceAtLeast(1)
    val height = config.screenHeightDp.coerceAtLeast(1)
    val shortSide = minOf(width, height).toFloat()
    val longSide = maxOf(width, height).toFloat()
    val baseline = if (longSide >= shortSide) 1080f else 390f
    // For a 960 by 540 dp screen, the short side 540 is divided by the baseline of 1080, giving
    // 0.5. The clamp then raises that to 0.82.
    return (shortSide / baseline).coerceIn(0.82f, 1.18f)
}

fun Dp.tv(scale: Float): Dp = Dp(value * scale)

/** The function form of Dp.tv and TextUnit.tv, as the login screens call it: tv(16.dp, scale). */
@JvmName("tvDp") fun tv(value: Dp, scale: Float): Dp = value.tv(scale)

@JvmName("tvText") fun tv(value: TextUnit, scale: Float): TextUnit = value.tv(scale)

/**
 * Only the raw number is scaled, and the result is always built as sp, even when the input was in
 * another unit.
 */
fun TextUnit.tv(scale: Float): TextUnit = (value * scale).sp
