package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CenterPlayerButton(
    label: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null
) {
    // Drives the darker background and the border, so they show only while the button holds focus;
    // onFocusChanged at the end of the chain updates it.
    var isFocused by remember { mutableStateOf(false) }
    // With no focusRequester the chain adds an empty Modifier, so callers cannot move focus here
    // directly.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .focusProperties {
                // Only overrides the down direction when a requester is passed; otherwise default
                // focus search picks the target below.
                downFocusRequester?.let { down = it }
            }
            .width(92.dp)
            .height(76.dp)
            .background(
                if (isFocused) Color(0xDD050A12) else Color(0x99050A12),
                RoundedCornerShape(18.dp)
            )
            .then(if (isFocused) Modifier.border(4.dp, appPurpleBorder, RoundedCornerShape(18.dp)) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
    ) {
        Text(text = label, color = Color(0xFFFFD54A), fontSize = 44.sp, fontWeight = FontWeight.Black)
    }
}
