package com.zenvivex.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.delay

@Composable
private fun CredentialsLoginScreen(
    state: PortalState,
    onLoginWithCredentials: (String, String) -> Unit,
) {
    val scale = rememberTvScale()

    // Plain remember keeps the typed text across recompositions but not across activity
    // recreation.
    val usernameState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val usernameFocusedState = remember { mutableStateOf(false) }
    val passwordFocusedState = remember { mutableStateOf(false) }

    // Keyed on the configured URL, so the fallback and https rewrite are only worked out again
    // when that URL changes.
    val qrCodeAsset = remember(state.config.qrCodeUrl) { resolvePanelAsset(state.config.qrCodeUrl) }
    val activationUrl = remember(state.mac) { activationUrlForMac(state.mac) }

    // Give the layout a moment to settle before focusing the username field.
    LaunchedEffect(state.canUseCredentials, state.isLoading) {
        delay(260)
        // requestFocus throws if the requester is not yet attached to a composed node. runCatching
        // keeps a late layout from crashing the screen.
        runCatching { usernameFocus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF030712))
            .padding(horizontal = 58.dp.tv(scale), vertical = 34.dp.tv(scale)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PanelLoginLogo(
                logoUrl = state.config.logoUrl,
                modifier = Modifier
                    .width(650.dp.tv(scale))
                    .height(210.dp.tv(scale)),
            )
            Spacer(Modifier.height(4.dp.tv(scale)))
            Text(
                text = "Bem vindo (a)!",
                color = Color.White,
                fontSize = 58.sp.tv(scale),
                fontWeight = FontWeight.Black,
                lineHeight = 62.sp.tv(scale),
            )
            Spacer(Modifier.height(8.dp.tv(scale)))
            Text(
                text = "Entre para acessar seus canais, filmes e series.",
                color = Color(0xFFD5DDF0),
                fontSize = 21.sp.tv(scale),
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(28.dp.tv(scale)))

            // Width matches MacInfoPanel (560), so the form and the MAC panel line up as one
            // centered column.
            Column(
                modifier = Modifier
                    .width(560.dp.tv(scale))
                    .background(AppPanel, RoundedCornerShape(30.dp))
                    .border(1.dp, AppBorder, RoundedCornerShape(30.dp))
                    .padding(24.dp.tv(scale)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                LoginField(
                    value = usernameState.value,
                    onValueChange = { usernameState.value = it },
                    label = "Usuário",
                    modifier = Modifier
                        .focusRequester(usernameFocus)
                        .focusProperties { down = passwordFocus }
                        .onFocusChanged { usernameFocusedState.value = it.isFocused },
                    imeAction = ImeAction.Next,
                    keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                    focused = usernameFocusedState.value,
                    scale = scale,
                )
                Spacer(Modifier.height(16.dp.tv(scale)))
                LoginField(
                    value = passwordState.value,
                    onValueChange = { passwordState.value = it },
                    label = "Senha",
                    isPassword = true,
                    modifier = Modifier
                        .focusRequester(passwordFocus)
                        .focusProperties { up = usernameFocus }
                        .onFocusChanged { passwordFocusedState.value = it.isFocused },
                    imeAction = ImeAction.Done,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus(force = true)
                            if (usernameState.value.isNotBlank() && passwordState.value.isNotBlank()) {
                                onLoginWithCredentials(usernameState.value, passwordState.value)
                            }
                        },
                    ),
                    focused = passwordFocusedState.value,
                    scale = scale,
                )
                Spacer(Modifier.height(22.dp.tv(scale)))
                Button(
                    onClick = {
                        focusManager.clearFocus(force = true)
                        onLoginWithCredentials(usernameState.value, passwordState.value)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp.tv(scale)),
                    enabled = !state.isLoading &&
                        usernameState.value.isNotBlank() &&
                        passwordState.value.isNotBlank(),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppGraphite,
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFF1A1D24),
                        disabledContentColor = Color(0xFF8990B5),
                    ),
                ) {
                    Text(
                        text = if (state.isLoading) "Carregando..." else "Entrar",
                        fontSize = 20.sp.tv(scale),
                        fontWeight = FontWeight.Black,
                    )
                }
                LoginStatus(state = state, scale = scale)
            }

            Spacer(Modifier.height(22.dp.tv(scale)))
            MacInfoPanel(mac = state.mac, scale = scale)
        }

        // Both QR panels are declared after the main column, so they are drawn above it wherever
        // they overlap. The outer Box padding also insets them from the screen edges.
        QrCodePanel(
            qrCodeAsset = qrCodeAsset,
            modifier = Modifier.align(Alignment.CenterEnd),
            scale = scale,
        )
        ActivationQrPanel(
            activationUrl = activationUrl,
            modifier = Modifier.align(Alignment.CenterStart),
            scale = scale,
        )
    }
}

@Composable
private fun MacInfoPanel(mac: String?, scale: Float) {
    Column(
        modifier = Modifier
            .width(560.dp.tv(scale))
            .background(AppPanel, RoundedCornerShape(22.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(22.dp))
            .padding(horizontal = 22.dp.tv(scale), vertical = 18.dp.tv(scale)),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "MAC do aparelho",
            color = AppSoft,
            fontSize = 16.sp.tv(scale),
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp.tv(scale)))
        Text(
            text = mac ?: "Carregando MAC...",
            color = Color.White,
            fontSize = 22.sp.tv(scale),
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focused: Boolean,
    scale: Float,
) {
    // Blank is the test here, but the placeholder below checks for empty. These two rules set
    // whether the small top label or the inline placeholder is shown.
    val hasValue = value.isNotBlank()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(68.dp.tv(scale)),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(imeAction = imeAction),
            keyboardActions = keyboardActions,
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp.tv(scale)),
            textStyle = TextStyle(
                color = AppText,
                fontSize = 20.sp.tv(scale),
                fontWeight = FontWeight.Bold,
            ),
            cursorBrush = SolidColor(AppSlate),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only for a truly empty value. It is drawn before
                    // inner(), so the cursor and any text sit on top of it.
                    if (value.isEmpty()) {
                        Text(
                            text = label,
                            color = AppMuted,
                            fontSize = 20.sp.tv(scale),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    inner()
                }
            },
        )

        // The small label at the top fades in over 139 ms and out over 167 ms, following hasValue
        // rather than focus.
        AnimatedVisibility(
            visible = hasValue,
            enter = fadeIn(animationSpec = tween(139)),
            exit = fadeOut(animationSpec = tween(167)),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            Text(
                text = label,
                color = AppSoft,
                fontSize = 14.sp.tv(scale),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 1.dp.tv(scale), top = 0.dp.tv(scale)),
            )
        }

        // The border is drawn last, so it sits over the field. matchParentSize keeps it from
        // changing the 68 dp box it outlines.
        if (focused) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(2.dp, AppSlate, RoundedCornerShape(18.dp)),
            )
        }
    }
}

@Composable
private fun LoginStatus(
    state: PortalState,
    scale: Float,
) {
    // The spacer is always emitted, so the panel keeps the same bottom spacing even when there is
    // no status to show.
    Spacer(Modifier.height(14.dp.tv(scale)))
    // Loading wins over any message. A message from an earlier attempt stays hidden until loading
    // ends.
    if (state.isLoading) {
        Text(
            text = "Conectando...",
            color = AppSoft,
            fontSize = 15.sp.tv(scale),
            fontWeight = FontWeight.Medium,
        )
    } else if (state.message != null) {
        Text(
            text = state.message + if (state.errorType != null) "" else "",
            color = if (state.errorType != null) AppGraphite else AppSoft,
            fontSize = 15.sp.tv(scale),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun QrCodePanel(
    qrCodeAsset: String,
    modifier: Modifier = Modifier,
    scale: Float,
) {
    Column(
        modifier = modifier
            .padding(end = 34.dp.tv(scale), bottom = 30.dp.tv(scale))
            .width(156.dp.tv(scale))
            .background(AppPanel.copy(alpha = 0.92f), RoundedCornerShape(26.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(26.dp))
            .padding(12.dp.tv(scale)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        QrCodeImage(
            assetName = qrCodeAsset,
            contentDescription = "QRCode",
            modifier = Modifier
                .width(136.dp.tv(scale))
                .height(136.dp.tv(scale)),
        )
    }
}

@Composable
private fun ActivationQrPanel(
    activationUrl: String,
    modifier: Modifier = Modifier,
    scale: Float,
) {
    Column(
        modifier = modifier
            .padding(start = 34.dp.tv(scale), bottom = 30.dp.tv(scale))
            .width(154.dp.tv(scale))
            .background(AppPanel.copy(alpha = 0.94f), RoundedCornerShape(22.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(22.dp))
            .padding(12.dp.tv(scale)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp.tv(scale)),
    ) {
        QrCodeImage(
            assetName = activationUrl,
            contentDescription = "Ativacao Rapida TV",
            modifier = Modifier
                .width(132.dp.tv(scale))
                .height(132.dp.tv(scale)),
        )
        Text(
            text = "Ativacao Rapida TV",
            color = AppText,
            fontSize = 13.sp.tv(scale),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

@Composable
private fun PanelLoginLogo(
    logoUrl: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on logoUrl alone, so the request is rebuilt only when the URL changes. A null or blank
    // URL gives no painter, and the fallback text is shown.
    val logoRequest = remember(logoUrl) {
        logoUrl
            ?.takeIf { it.isNotBlank() }
            ?.normalizedPainterUrl()
            ?.let { url ->
                ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(true)
                    .build()
            }
    }
    // A painter exists only when there is a request, and a null painter always leads to the text
    // fallback.
    val painter = logoRequest?.let { rememberAsyncImagePainter(it) }
    val imageState = painter?.state

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        when {
            // The logo stays in place while the image is still loading, which may leave the space
            // blank. Only a failed load switches to the text fallback.
            painter != null && imageState !is AsyncImagePainter.State.Error -> {
                Image(
                    painter = painter,
                    contentDescription = "Logo do painel",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(210.dp)
                        .clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
            else -> {
                Text(
                    text = "Vistaplay",
                    color = Color.White,
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 78.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.defaultMinSize(minHeight = 92.dp),
                )
            }
        }
    }
}

private fun String.normalizedPainterUrl(): String {
    val trimmed = trim()
    if (trimmed.startsWith("https://", ignoreCase = true)) {
        return trimmed
    }
    if (trimmed.startsWith("http://", ignoreCase = true)) {
        // substringAfter takes the text after the first "://", so only the scheme is replaced.
        // Host, path and query are kept as they are.
        val remainder = trimmed.substringAfter("://")
        return "https://$remainder"
    }
    return trimmed
}

private fun resolvePanelAsset(url: String?): String {
    return url
        ?.takeIf { it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true) }
        ?.normalizedPainterUrl()
        ?: "https://portal.example/images/qrcode.png"
}

/**
 * A null MAC gives an empty value, "...install?mac=". The URL is built again once the MAC arrives,
 * because the caller's remember is keyed on state.mac.
 */
private fun activationUrlForMac(mac: String?): String {
    return "https://portal.example/install?mac=${mac.orEmpty()}"
}
