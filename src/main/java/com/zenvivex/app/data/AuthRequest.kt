/*
 * Serializable auth payload in which mac is required, while username, password and serverId
 * default to null.
 */
package com.zenvivex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val mac: String,
    val username: String? = null,
    val password: String? = null,
    val serverId: String? = null
)
