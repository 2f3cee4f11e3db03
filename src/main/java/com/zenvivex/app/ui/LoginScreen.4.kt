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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Activation QR panel: a caption, the QR code for the activation URL and a hint, stacked in a column.
@Composable
private fun ActivationQrPanel(
    activationUrl: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // Widths and padding follow scale, but corner radii and border widths stay fixed. At scale 1
    // the content width is 348 − 2·24 = 300 dp, enough for the 292 dp QR box.
    Column(
        modifier = modifier
            .width(348.dp.tv(scale))
            .background(appPanel, RoundedCornerShape(30.dp))
            .border(1.dp, appBorder, RoundedCornerShape(30.dp))
            .padding(24.dp.tv(scale)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "ENTRAR PELO CELULAR",
            color = Color(0xFF9FC8FF),
            fontSize = 15.sp.tv(scale),
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(16.dp.tv(scale)))
        // The order matters: clip comes first so the white fill and border follow the rounded
        // corners, and padding comes last so it insets the QR inside them. The white margin keeps
        // a light border around the code; at scale 1 the code gets 292 − 2·22 = 248 dp.
        Box(
            modifier = Modifier
                .size(292.dp.tv(scale))
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .border(2.dp, appPurpleBorder, RoundedCornerShape(24.dp))
                .padding(22.dp.tv(scale)),
            contentAlignment = Alignment.Center,
        ) {
            QrCodeImage(activationUrl, Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(12.dp.tv(scale)))
        Text(
            "Escaneie para cadastrar usuario e senha.",
            color = Color(0xFFD5DDF0),
            fontSize = 14.sp.tv(scale),
            fontWeight = FontWeight.Bold,
        )
    }
}
