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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvivex.app.data.PlaylistItem
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
private fun ShortVodDetailScreen(
    item: PlaylistItem,
    onBack: () -> Unit,
    onPlay: (PlaylistItem) -> Unit
) {
    // Keyed on the URL so each item gets a fresh requester, matching the effect below, which runs
    // again whenever the item changes.
    val playFocusRequester = remember(item.url) { FocusRequester() }
    LaunchedEffect(item.url) {
        // Short pause so the play button is laid out before it takes focus.
        delay(120)
        // requestFocus throws if the requester is not yet attached to a node; runCatching lets the
        // screen show without initial focus instead of crashing.
        runCatching { playFocusRequester.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(AppBlack), contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .padding(start = 18.dp, top = 8.dp)
                .focusProperties(shortVodBackFocusProperties),
            content = shortVodBackContent
        )

        // Takes 58% of the width, leaving the right side for the poster box aligned to CenterEnd.
        Column(
            modifier = Modifier.fillMaxWidth(0.58f).padding(start = 60.dp, top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Long titles stop at two lines and end in an ellipsis.
            Text(
                text = item.name,
                color = Color.White,
                fontSize = 70.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 76.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(24.dp))
            MetaRow(item, localCatalogDetails(item))
            Spacer(Modifier.height(20.dp))

            // The overview and its spacer appear only when the description has non-whitespace
            // text, so a blank one leaves no gap.
            if (item.description.isNotBlank()) {
                OverviewBlock(
                    text = item.description,
                    expanded = false,
                    onExpand = shortVodOverviewExpand,
                    onCollapse = shortVodOverviewCollapse
                )
                Spacer(Modifier.height(18.dp))
            }

            InfoLine("CATEGORIA", item.group)
            Spacer(Modifier.height(28.dp))

            // Local focus flag that switches the button's background and border between the
            // focused and unfocused styles.
            var playFocused by remember { mutableStateOf(false) }
            Button(
                onClick = remember(onPlay, item) { { onPlay(item) } },
                modifier = Modifier
                    .width(230.dp)
                    .height(72.dp)
                    .background(
                        color = if (playFocused) AppPurple else AppGraphite,
                        shape = shortVodPlayShape
                    )
                    .border(
                        width = if (playFocused) 6.dp else 1.dp,
                        color = if (playFocused) AppPurpleBorder else AppBorder,
                        shape = shortVodPlayShape
                    )
                    .focusRequester(playFocusRequester)
                    .onFocusChanged { playFocused = it.isFocused },
                shape = shortVodPlayShape,
                colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White),
                content = shortVodPlayContent
            )
        }

        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 70.dp)
                .width(430.dp)
                .height(660.dp)
                .clip(RoundedCornerShape(38.dp))
                .border(3.dp, Color(0x6638BDF8), RoundedCornerShape(38.dp))
                .background(Color(0xAA050811)),
            contentAlignment = Alignment.Center
        ) {
            // Null and blank logos both fall back to the name's initials.
            if (item.logo.isNullOrBlank()) {
                // Locale.ROOT keeps the result independent of the device language; "matrix" gives
                // "MA", a one-letter name gives one letter, and an empty name shows nothing.
                val initials = item.name.take(2).uppercase(Locale.ROOT)
                Text(text = initials, color = Color(0xFFFF6B2A), fontSize = 54.sp, fontWeight = FontWeight.Black)
            } else {
                AsyncImage(
                    model = item.logo,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * Kept at top level so every recomposition passes the same instances rather than new lambdas and
 * shapes.
 */
private val shortVodBackFocusProperties: FocusProperties.() -> Unit = {}

private val shortVodBackContent: @Composable () -> Unit = {
    Text("< Voltar", fontWeight = FontWeight.Bold)
}

private val shortVodPlayShape = RoundedCornerShape(24.dp)
private val shortVodPlayContent: @Composable () -> Unit = {
    Text("▶ PLAY", fontWeight = FontWeight.Black, fontSize = 26.sp)
}
private val shortVodOverviewExpand: () -> Unit = {}
private val shortVodOverviewCollapse: () -> Unit = {}
