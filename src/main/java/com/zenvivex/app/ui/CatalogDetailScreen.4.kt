package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small bordered badge; a transparent fill gets a fallback border color.
@Composable
private fun Badge(
    text: String,
    color: Color = Color.Transparent,
    textColor: Color = Color(0xFF82C7FF),
) {
    // Only the border falls back to blue, so a transparent badge still shows an outline; the fill
    // keeps the raw color and stays see-through.
    val chosen = if (color == Color.Transparent) Color(0xFF3196DF) else color
    // Padding comes after border and background, so both span the padded area and the text sits
    // inset within them.
    Box(
        modifier = Modifier
            .border(1.dp, chosen, RoundedCornerShape(4.dp))
            .background(color, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text = text, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// Label/value row for the catalog detail view; the value is cut to one line.
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed label width lines values up in one column across rows.
        Text(label, color = Color(0xFFB5B8C2), fontSize = 15.sp, modifier = Modifier.width(120.dp))
        Text(value, color = Color(0xFFE5E7EF), fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
