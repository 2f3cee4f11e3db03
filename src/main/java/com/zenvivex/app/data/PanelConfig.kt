/*
 * Holds app and panel settings as a serializable value with a default for every property.
 */
package com.zenvivex.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, any key missing from the input takes the default
 * below, so a partial payload still yields a full config.
 */
@Serializable
data class PanelConfig(
    val appName: String = "Zenvivex",
    val logoUrl: String = "",
    val qrCodeUrl: String = "",
    val networkDns: String = "",
    val openSubtitlesApiKey: String = "",
    val appUpdateUrl: String = "",
    val homeBackgroundUrl: String = "",
    val homeSupportMessage: String = "Suporte: (00) 00000-0000",
    val loginMode: LoginMode = LoginMode.MAC,
    val supportMessage: String = "Informe seu MAC ao revendedor para liberar o acesso."
)
