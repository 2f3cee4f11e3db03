package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MacLoginScreen(
    state: PortalState,
    onLoginWithMac: () -> Unit
) {
    // Sizes and font sizes below go through tv() with this scale, so the whole layout grows or
    // shrinks together.
    val scale = rememberTvScale()
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0xFF12071F),
                        AppBlack,
                        Color.Black
                    )
                )
            )
            .padding(tv(54.dp, scale)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PanelLoginLogo(
                logoUrl = state.config.logoUrl,
                modifier = Modifier
                    .width(tv(700.dp, scale))
                    .height(tv(230.dp, scale))
            )
            Spacer(Modifier.height(tv(24.dp, scale)))
            // While loading, only the logo and the pulse show. The MAC card, support text, button
            // and status stay hidden until loading ends.
            if (state.isLoading) {
                LoadingPulse(scale)
                Spacer(Modifier.height(tv(14.dp, scale)))
                Text(
                    "Carregando...",
                    color = Color.White,
                    fontSize = tv(24.sp, scale),
                    fontWeight = FontWeight.Bold
                )
            } else {
                // The card width is 72% of the width left inside the outer padding. For example,
                // 1000dp of room gives a 720dp card.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .background(Color(0xFFF8FAFF), RoundedCornerShape(10.dp))
                        .border(3.dp, AppPurpleBorder, RoundedCornerShape(10.dp))
                        .padding(tv(30.dp, scale)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "MAC DO APLICATIVO",
                            color = Color(0xFF536176),
                            fontSize = tv(17.sp, scale),
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(tv(12.dp, scale)))
                        Text(
                            state.mac,
                            color = Color(0xFF07111F),
                            fontSize = tv(42.sp, scale),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(tv(24.dp, scale)))
                Text(state.config.supportMessage, color = Color(0xFFC9D4F6), fontSize = tv(18.sp, scale))
                Spacer(Modifier.height(tv(22.dp, scale)))
                // The button appears only when an error is set, and clicking it calls
                // onLoginWithMac again, so it works as a retry.
                if (!state.isLoading && state.error != null) {
                    Button(
                        onClick = onLoginWithMac,
                        colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White)
                    ) {
                        Text("Conta indisponível")
                    }
                }
                // LoginStatus renders under the button whenever loading is false.
                LoginStatus(state, scale)
            }
        }
    }
}
