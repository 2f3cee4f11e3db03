package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginScreen(
    state: PortalState,
    showRegisteredLoading: Boolean = false,
    onLoginWithMac: () -> Unit,
    onLoginWithCredentials: (username: String, password: String) -> Unit
) {
    // Order matters: the loading screen overrides both login modes, and when MAC and credentials
    // are both allowed the credentials screen wins, since the MAC-only branch requires credentials
    // to be off.
    when {
        showRegisteredLoading -> RegisteredAppLoadingScreen(state)
        state.canUseMac && !state.canUseCredentials -> MacLoginScreen(state, onLoginWithMac)
        // Reached whether canUseMac is true or false; when neither mode is allowed, the else
        // branch still shows the MAC screen.
        state.canUseCredentials -> CredentialsLoginScreen(state, onLoginWithCredentials)
        else -> MacLoginScreen(state, onLoginWithMac)
    }
}

@Composable
private fun RegisteredAppLoadingScreen(state: PortalState) {
    // One scale value feeds every size below, so logo, spacing and text stay in proportion.
    val scale = rememberTvScale()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF030712))
            .padding(tv(54.dp, scale)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PanelLoginLogo(
                state.config.logoUrl,
                Modifier
                    .width(tv(760.dp, scale))
                    .height(tv(250.dp, scale))
            )
            Spacer(Modifier.height(tv(18.dp, scale)))
            LoadingPulse(scale)
            Spacer(Modifier.height(tv(16.dp, scale)))
            Text(
                text = "Verificando cadastro...",
                color = Color.White,
                fontSize = tv(26.sp, scale),
                fontWeight = FontWeight.Black
            )
        }
    }
}
