package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.net.URLEncoder

@Composable
private fun MacInfoPanel(mac: String, scale: Float = 1f) {
    Column(
        modifier = Modifier
            .width(tv(760.dp, scale))
            .background(appPanel, RoundedCornerShape(30.dp))
            .border(1.dp, appBorder, RoundedCornerShape(30.dp))
            .padding(horizontal = tv(28.dp, scale), vertical = tv(18.dp, scale)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "MAC DO DISPOSITIVO",
            color = Color(0xFF9FC8FF),
            fontWeight = FontWeight.Black,
            fontSize = tv(16.sp, scale)
        )
        Spacer(Modifier.height(tv(8.dp, scale)))
        Text(
            mac,
            color = Color.White,
            fontWeight = FontWeight.Black,
            fontSize = tv(32.sp, scale),
            lineHeight = tv(36.sp, scale)
        )
    }
}

// Absolute URLs are kept as they are; relative paths are joined onto the root.
private fun resolvePanelAsset(path: String): String {
    if (path.isBlank()) return ""
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val root = "".trimEnd(*charArrayOf())
    return if (path.startsWith("/")) "$root$path" else "$root/$path"
}

private fun activationUrlForMac(mac: String): String {
    val encoded = URLEncoder.encode(mac, "UTF-8")
    return "${"".trimEnd(*charArrayOf())}$encoded"
}

@Composable
private fun PanelLoginLogo(logoUrl: String, modifier: Modifier = Modifier) {
    val resolved = remember(logoUrl) { resolvePanelAsset(logoUrl) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (resolved.isNotBlank()) {
            AsyncImage(
                model = resolved,
                contentDescription = "Logo",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
