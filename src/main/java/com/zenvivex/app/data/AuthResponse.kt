/*
 * Serializable authentication reply in which active and playlistUrl are required, while the other
 * fields take their defaults when absent.
 */
package com.zenvivex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val active: Boolean,
    val customerName: String = "",
    val playlistUrl: String,
    val expiresAt: String = "Sem vencimento",
    val message: String = "",
    val serverId: String = "",
    val dnsName: String = "",
    val parentPin: String = "0000"
)
