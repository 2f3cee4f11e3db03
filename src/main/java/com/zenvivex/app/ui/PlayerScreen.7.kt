package com.zenvivex.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A focusable button that shows a purple border when focused and runs
// its click action only while enabled.
@Composable
private fun PlayerButton(
    label: String,
    onClick: () -> Unit,
    highlight: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null
) {
    // Set by onFocusChanged below and drives the focus border.
    var hasFocus by remember { mutableStateOf(false) }

    // The Button's own enabled flag is left at its default, so a disabled PlayerButton can still
    // take focus; disabling only blocks onClick and dims the button.
    Button(
        onClick = {
            if (enabled) onClick()
        },
        modifier =
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties {
                // Only the up direction is overridden, and only when given; other directions use
                // default focus search.
                if (upFocusRequester != null) up = upFocusRequester
            }
            .height(54.dp)
            .alpha(if (enabled) 1f else 0.48f)
            .then(
                if (hasFocus) {
                    // The border comes after alpha in the chain, so it fades along with a disabled
                    // button.
                    Modifier.border(5.dp, appPurpleBorder, RoundedCornerShape(20.dp))
                } else {
                    Modifier
                }
            )
            .onFocusChanged { hasFocus = it.isFocused },
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = appGraphite,
            contentColor = Color.White,
            disabledContainerColor = Color(0x661A1D24),
            disabledContentColor = Color(0x99FFFFFF)
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}
