/*
 * Draws the portal's login screens and the shared pieces they are built from. LoginScreen reads
 * flags from PortalState and picks one of three layouts: a loading view, a MAC screen or a
 * username/password form. The form keeps the typed text and focus flags in remembered state, moves
 * focus between the two fields with the D-pad or the keyboard action, and passes the values out
 * through onLoginWithCredentials. Data only flows one way: state comes in, and user actions leave
 * through the callbacks. The helpers load the panel logo with Coil, falling back to text, show a
 * spinner or error banner, and lay out two QR panels whose URLs are built on
 * BuildConfig.PANEL_BASE_URL.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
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
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.zenvivex.app.BuildConfig
import java.net.URLEncoder
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    state: PortalState,
    showRegisteredLoading: Boolean = false,
    onLoginWithMac: () -> Unit,
    onLoginWithCredentials: (username: String, password: String) -> Unit
) {
    // The branches are tried in order, so showRegisteredLoading wins over both flags. The MAC
    // screen is used only when MAC is allowed and credentials are not. Credentials win whenever
    // they are allowed, so canUseMac=true with canUseCredentials=true gives the form. When both
    // flags are false, the last branch still shows the MAC screen.
    when {
        showRegisteredLoading -> RegisteredAppLoadingScreen(state)
        state.canUseMac && !state.canUseCredentials -> MacLoginScreen(state, onLoginWithMac)
        state.canUseCredentials -> CredentialsLoginScreen(state, onLoginWithCredentials)
        else -> MacLoginScreen(state, onLoginWithMac)
    }
}

/**
 * Uses only the logo URL from state, with a fixed caption under a pulsing spinner, and offers no
 * way to act.
 */
@Composable
private fun RegisteredAppLoadingScreen(state: PortalState) {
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

@Composable
private fun CredentialsLoginScreen(
    state: PortalState,
    onLoginWithCredentials: (String, String) -> Unit,
) {
    val scale = rememberTvScale()

    // Remembered without a key, so the typed text survives recomposition but is lost when the form
    // leaves composition. Each edit recomposes the form, which re-evaluates the button's enabled
    // check.
    val usernameState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // These flags are set by onFocusChanged on each field and passed back into LoginField, which
    // draws its focus border from them.
    val usernameFocusedState = remember { mutableStateOf(false) }
    val passwordFocusedState = remember { mutableStateOf(false) }

    // Keyed on the configured URL, so the join onto the panel root is only worked out again
    // when that URL changes.
    val qrCodeAsset = remember(state.config.qrCodeUrl) { resolvePanelAsset(state.config.qrCodeUrl) }
    // Keyed on state.mac, so the encoded activation URL is only rebuilt when the MAC changes.
    val activationUrl = remember(state.mac) { activationUrlForMac(state.mac) }

    // Give the layout a moment to settle before focusing the username field.
    LaunchedEffect(state.canUseCredentials, state.isLoading) {
        delay(260)
        runCatching { usernameFocus.requestFocus() }
    }

    // Children are placed with explicit align calls rather than the box's TopStart. The form
    // column sits in the centre, the contact QR panel at the right edge and the activation panel
    // at the left edge. Later children draw over earlier ones where they overlap.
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
            Spacer(Modifier.height(tv(8.dp, scale)))
            Text(
                text = "Entre para acessar seus canais, filmes e series.",
                color = Color(0xFFD5DDF0),
                fontSize = 21.sp.tv(scale),
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(28.dp.tv(scale)))

            Column(
                modifier = Modifier
                    .width(560.dp.tv(scale))
                    .background(AppPanel, RoundedCornerShape(30.dp))
                    .border(1.dp, AppBorder, RoundedCornerShape(30.dp))
                    .padding(24.dp.tv(scale)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // focusProperties sends D-pad down to the password field, and the Next action does
                // the same from the on-screen keyboard, so either input path reaches the second
                // field.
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
                Spacer(Modifier.height(tv(16.dp, scale)))
                // Up on the D-pad returns to the username field. Done clears focus first, which
                // also closes the keyboard, and then submits only when both fields hold non-blank
                // text.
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
                Spacer(Modifier.height(tv(22.dp, scale)))
                // The click handler does no checks of its own. The enabled expression already
                // keeps it off while loading or while either field is blank. The values are passed
                // exactly as typed, without trimming.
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
                    // Only the label changes while loading; the button is disabled for the same
                    // condition.
                    Text(
                        text = if (state.isLoading) "Carregando..." else "Entrar",
                        fontSize = 20.sp.tv(scale),
                        fontWeight = FontWeight.Black,
                    )
                }
                // Sits inside the card, so the spinner and any error banner appear right under the
                // button.
                LoginStatus(state = state, scale = scale)
            }

            Spacer(Modifier.height(22.dp.tv(scale)))
            MacInfoPanel(mac = state.mac, scale = scale)
        }

        QrCodePanel(
            qrCodeUrl = qrCodeAsset,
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

/**
 * A null MAC shows a placeholder line instead, so the panel keeps its size before the MAC is
 * known.
 */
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

/**
 * A text field with a floating label. While the value is empty the label is drawn inside the field
 * as a placeholder. Once the value is non-blank a smaller copy fades in at the top-left. For a
 * value of three spaces, isEmpty is false and isNotBlank is false, so neither label shows. The
 * focus border comes from the caller's focused flag, not from the text field itself.
 */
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
    val hasValue = value.isNotBlank()
    // The box is 68 tall and the field 62, centred, which leaves a thin band at the top where the
    // floating label is aligned.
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

        // The fade-in takes 139 ms and the fade-out 167 ms, both run through tween.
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

        // matchParentSize makes the outline cover the whole 68-tall box without changing its
        // measured size.
        if (focused) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(2.dp, AppSlate, RoundedCornerShape(18.dp)),
            )
        }
    }
}

/**
 * Builds an image request only for a non-null, non-blank URL after normalizing it, and remembers
 * it per URL. With no request there is no painter and the text fallback shows. With a painter, the
 * image is shown in every state except Error, so it stays blank while loading. A failed load
 * switches to the text.
 */
@Composable
private fun PanelLoginLogo(
    logoUrl: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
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
    // rememberAsyncImagePainter is only called when a request exists; the when below relies on
    // painter being null otherwise.
    val painter = logoRequest?.let { rememberAsyncImagePainter(it) }
    val imageState = painter?.state

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        when {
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
        val remainder = trimmed.substringAfter("://")
        return "https://$remainder"
    }
    return trimmed
}

/**
 * Receives a URL already resolved by resolvePanelAsset. A blank value, which that function returns
 * for a blank path, shows the placeholder instead of starting a Coil load.
 */
@Composable
private fun QrCodePanel(
    qrCodeUrl: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    Column(
        modifier = modifier
            .width(348.dp.tv(scale))
            .background(AppPanel, RoundedCornerShape(30.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(30.dp))
            .padding(24.dp.tv(scale)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "QR CODE DE CONTATO",
            color = Color(0xFF9FC8FF),
            fontSize = 15.sp.tv(scale),
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(16.dp.tv(scale)))
        Box(
            modifier = Modifier
                .size(292.dp.tv(scale))
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFEAF2FF))
                .border(2.dp, AppPurpleBorder, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (qrCodeUrl.isNotBlank()) {
                AsyncImage(
                    model = qrCodeUrl,
                    contentDescription = "QR Code",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp.tv(scale)),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Placeholder while no QR code URL is available
                Text(
                    text = "QR",
                    color = Color(0xFF0F172A),
                    fontSize = 48.sp.tv(scale),
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.height(tv(12.dp, scale)))
        Text(
            text = "Aponte a camera para falar conosco.",
            color = Color(0xFFD5DDF0),
            fontSize = 14.sp.tv(scale),
            fontWeight = FontWeight.Bold,
        )
    }
}

// Activation QR panel: a caption, the QR code for the activation URL and a hint, stacked in a column.
@Composable
private fun ActivationQrPanel(
    activationUrl: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    Column(
        modifier = modifier
            .width(348.dp.tv(scale))
            .background(AppPanel, RoundedCornerShape(30.dp))
            .border(1.dp, AppBorder, RoundedCornerShape(30.dp))
            .padding(24.dp.tv(scale)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "ENTRAR PELO CELULAR",
            color = Color(0xFF9FC8FF),
            fontSize = 15.sp.tv(scale),
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(16.dp.tv(scale)))
        // The 22 padding inside the white tile keeps a white margin around whatever QrCodeImage
        // draws.
        Box(
            modifier = Modifier
                .size(292.dp.tv(scale))
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .border(2.dp, AppPurpleBorder, RoundedCornerShape(24.dp))
                .padding(22.dp.tv(scale)),
            contentAlignment = Alignment.Center,
        ) {
            QrCodeImage(activationUrl, Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(tv(12.dp, scale)))
        Text(
            "Escaneie para cadastrar usuario e senha.",
            color = Color(0xFFD5DDF0),
            fontSize = 14.sp.tv(scale),
            fontWeight = FontWeight.Bold,
        )
    }
}

// Absolute URLs are kept as they are; relative paths are joined onto the root.
private fun resolvePanelAsset(path: String): String {
    if (path.isBlank()) return ""
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val root = BuildConfig.PANEL_BASE_URL.trimEnd('/')
    return if (path.startsWith("/")) "$root$path" else "$root/$path"
}

/**
 * URLEncoder applies form encoding with UTF-8, so colons become %3A. A MAC of "AB:CD" gives the
 * root, trimmed of trailing slashes, followed by "/install?mac=AB%3ACD".
 */
private fun activationUrlForMac(mac: String): String {
    val encoded = URLEncoder.encode(mac, "UTF-8")
    return "${BuildConfig.PANEL_BASE_URL.trimEnd('/')}/install?mac=$encoded"
}

/**
 * Shows the logo and then either a loading view or the device MAC card with the support message. A
 * button that calls onLoginWithMac appears only when state.error is set. The form's QR and MAC
 * panels do not appear here.
 */
@Composable
private fun MacLoginScreen(
    state: PortalState,
    onLoginWithMac: () -> Unit
) {
    val scale = rememberTvScale()
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0xFF12071F),
                        AppBlack,
                        Color.Black
                    )
                )
            )
            .padding(tv(54.dp, scale)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PanelLoginLogo(
                logoUrl = state.config.logoUrl,
                modifier = Modifier
                    .width(tv(700.dp, scale))
                    .height(tv(230.dp, scale))
            )
            Spacer(Modifier.height(tv(24.dp, scale)))
            // Inside the else branch isLoading is false, so the LoginStatus call there can only
            // show the error banner, never its spinner.
            if (state.isLoading) {
                LoadingPulse(scale)
                Spacer(Modifier.height(14.dp.tv(scale)))
                Text(
                    "Carregando...",
                    color = Color.White,
                    fontSize = tv(24.sp, scale),
                    fontWeight = FontWeight.Bold
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .background(Color(0xFFF8FAFF), RoundedCornerShape(10.dp))
                        .border(3.dp, AppPurpleBorder, RoundedCornerShape(10.dp))
                        .padding(tv(30.dp, scale)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "MAC DO APLICATIVO",
                            color = Color(0xFF536176),
                            fontSize = tv(17.sp, scale),
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp.tv(scale)))
                        Text(
                            state.mac,
                            color = Color(0xFF07111F),
                            fontSize = tv(42.sp, scale),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(tv(24.dp, scale)))
                // supportMessage is shown as given, with no fallback for an empty value.
                Text(state.config.supportMessage, color = Color(0xFFC9D4F6), fontSize = tv(18.sp, scale))
                Spacer(Modifier.height(22.dp.tv(scale)))
                if (!state.isLoading && state.error != null) {
                    Button(
                        onClick = onLoginWithMac,
                        colors = ButtonDefaults.buttonColors(containerColor = AppGraphite, contentColor = Color.White)
                    ) {
                        Text("Conta indisponível")
                    }
                }
                LoginStatus(state, scale)
            }
        }
    }
}

// Shows a loading spinner and an error banner for the portal state.
@Composable
private fun LoginStatus(state: PortalState, scale: Float = 1f) {
    Spacer(Modifier.height(16.dp.tv(scale)))
    if (state.isLoading) {
        AppLoadingSpinner(Modifier.size(tv(48.dp, scale)), Color(0xFF6F82FF))
    }
    state.error?.let {
        Spacer(Modifier.height(12.dp.tv(scale)))
        Text(it, modifier = Modifier.fillMaxWidth().background(Color(0x665B1E1E), RoundedCornerShape(6.dp)).padding(tv(12.dp, scale)), color = Color(0xFFFFD4D4), fontSize = tv(14.sp, scale), fontWeight = FontWeight.Bold)
    }
}

// A spinner centred inside a rounded purple tile.
@Composable
private fun LoadingPulse(scale: Float = 1f) {
    Box(modifier = Modifier.size(tv(74.dp, scale)).clip(RoundedCornerShape(22.dp)).background(purpleSelectionBrush()), contentAlignment = Alignment.Center) { AppLoadingSpinner(Modifier.size(tv(44.dp, scale))) }
}

// Indeterminate spinner in the app's look; white by default so it reads on the purple tile.
@Composable
fun AppLoadingSpinner(modifier: Modifier = Modifier, color: Color = Color.White) {
    CircularProgressIndicator(modifier = modifier, color = color)
}
