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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Contact QR card. A blank qrCodeUrl shows a text placeholder instead of loading an image.
 */
@Composable
private fun QrCodePanel(
    qrCodeUrl: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // Corner radii skip tv, so they stay fixed while sizes and padding follow scale. By the raw
    // figures, 348 minus 2 × 24 padding leaves 300 for the 292 box.
    Column(
        modifier = modifier
            .width(348.dp.tv(scale))
            .background(appPanel, RoundedCornerShape(30.dp))
            .border(1.dp, appBorder, RoundedCornerShape(30.dp))
            .padding(24.dp.tv(scale)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "QR CODE DE CONTATO",
            color = Color(0xFF9FC8FF),
            fontSize = 15.sp.tv(scale),
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(16.dp.tv(scale)))
        // Clip comes before background so the fill and the image keep the rounded corners. The
        // border is applied last so it draws over both.
        Box(
            modifier = Modifier
                .size(292.dp.tv(scale))
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFEAF2FF))
                .border(2.dp, appPurpleBorder, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A URL that is empty or only whitespace skips AsyncImage entirely.
            if (qrCodeUrl.isNotBlank()) {
                AsyncImage(
                    model = qrCodeUrl,
                    contentDescription = "QR Code",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp.tv(scale)),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Placeholder while no QR code URL is available
                Text(
                    text = "QR",
                    color = Color(0xFF0F172A),
                    fontSize = 48.sp.tv(scale),
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.height(12.dp.tv(scale)))
        Text(
            text = "Aponte a camera para falar conosco.",
            color = Color(0xFFD5DDF0),
            fontSize = 14.sp.tv(scale),
            fontWeight = FontWeight.Bold,
        )
    }
}
