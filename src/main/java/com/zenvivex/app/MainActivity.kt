/*
 * Starts the app's Compose UI: the activity sets its content to AppRoot wrapped in PortalTheme, a
 * dark Material 3 theme whose primary, secondary, background and surface colors are fixed here.
 */
package com.zenvivex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenvivex.app.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PortalTheme {
                AppRoot()
            }
        }
    }
}

@Composable
private fun PortalTheme(content: @Composable () -> Unit) {
    // Only these four colors are set; every other color role keeps the darkColorScheme default.
    val colorScheme = darkColorScheme(
        primary = Color(0xFFFF5A2A),
        secondary = Color(0xFF85D7FF),
        background = Color(0xFF080A10),
        surface = Color(0xFF111527)
    )

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
