package com.zenvivex.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds part of the LoginScreen top-level declarations: the LoginField
// text input, its placeholder and leading badge, and its outlined styling.
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focused: Boolean = false,
    scale: Float = 1f
) {
    // The white ring follows the caller's focused flag, not the field's own focus state, and draws
    // nothing at 0.dp. Shape and border both use RoundedCornerShape(22.dp), so change them
    // together or the ring's corners will not match the field's. singleLine keeps Enter from
    // adding a newline, so imeAction (Next by default) moves on instead. The container gets more
    // opaque on focus (alpha 0xAA vs 0x88), while the placeholder color stays the same in both
    // states.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(label) },
        leadingIcon = {
            Text(if (isPassword) "##" else "ID", color = Color.White, fontSize = tv(10.sp, scale), fontWeight = FontWeight.Bold)
        },
        visualTransformation = VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = imeAction),
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(22.dp),
        modifier = modifier
            .fillMaxWidth()
            .height(tv(66.dp, scale))
            // White highlight ring only while focused
            .border(if (focused) 3.dp else 0.dp, Color.White, RoundedCornerShape(22.dp)),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color(0xAA08111F),
            unfocusedContainerColor = Color(0x8808111F),
            cursorColor = Color.White,
            focusedBorderColor = appPurpleBorder,
            unfocusedBorderColor = appBorder,
            focusedPlaceholderColor = Color(0xFFDDE2FF), // Suggestion text color
            unfocusedPlaceholderColor = Color(0xFFDDE2FF) // Suggestion text color
        )
    )
}
