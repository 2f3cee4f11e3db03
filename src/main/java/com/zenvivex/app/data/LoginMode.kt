/*
 * Serializable login mode, written as "mac", "credentials" or "both".
 */
package com.zenvivex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LoginMode { @SerialName("mac") MAC, @SerialName("credentials") CREDENTIALS, @SerialName("both") BOTH }
