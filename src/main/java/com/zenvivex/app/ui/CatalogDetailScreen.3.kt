package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The expanded state belongs to the caller; this block only reports requests through onExpand and
 * onCollapse.
 */
@Composable
private fun OverviewBlock(
    text: String,
    expanded: Boolean,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
) {
    // Text of 260 characters or fewer gets no toggle and no hint.
    val isLong = text.length > 260
    var focused by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(if (focused) Color(0x220B5CAD) else Color.Transparent)
            .focusable()
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Down expands but is not consumed, so focus can still move on.
                    Key.DirectionDown -> {
                        if (isLong && !expanded) {
                            onExpand()
                        }
                        false
                    }
                    // Up collapses and is consumed only while the text is expanded; otherwise it
                    // passes through so focus can leave the block upward.
                    Key.DirectionUp -> {
                        if (isLong && expanded) {
                            onCollapse()
                            true
                        } else {
                            false
                        }
                    }
                    // OK keys are consumed only for long text, so short text leaves them to other
                    // handlers.
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        if (isLong) {
                            if (expanded) onCollapse() else onExpand()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            .clickable {
                if (isLong) {
                    if (expanded) onCollapse() else onExpand()
                }
            }
            .padding(horizontal = 2.dp, vertical = 4.dp)
    ) {
        Text(
            text = text,
            color = Color(0xFFEDEFF5),
            fontSize = 24.sp,
            lineHeight = 32.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded) 6 else 4,
        )

        if (isLong) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (expanded) "Pressione OK para recolher a sinopse" else "Pressione OK ou para baixo para ver a sinopse completa",
                color = Color(0xFFFFD54A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
