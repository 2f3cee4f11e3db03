package com.zenvivex.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TrackPickerDialog(
    title: String,
    choices: List<TrackChoice>,
    selectedIndex: Int,
    onDismiss: () -> Unit,
    onSelect: (TrackChoice) -> Unit,
) {
    // Tapping outside and Close both call onDismiss. Choosing a row only calls onSelect and leaves
    // closing to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xF2020204),
        title = { Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // An empty list shows just the title and Close.
                choices.forEachIndexed { index, choice ->
                    // Tracks focus so the focused row is highlighted with a border.
                    val focused = remember(choice.label) { mutableStateOf(false) }
                    Button(
                        onClick = { onSelect(choice) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .then(
                                if (focused.value) Modifier.border(
                                    width = 4.dp,
                                    color = AppPurpleBorder,
                                    shape = RoundedCornerShape(18.dp),
                                ) else Modifier
                            )
                            .onFocusChanged { focusState ->
                                focused.value = focusState.isFocused
                            },
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (index == selectedIndex || focused.value) AppPurple else AppGraphite,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(choice.label)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.height(44.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White),
            ) { Text("Close") }
        },
        modifier = Modifier.width(430.dp),
    )
}
