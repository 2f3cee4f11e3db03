/*
 * Serializable stream list format, written as "mpegts" or "hls".
 */
package com.zenvivex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ListFormat { @SerialName("mpegts") MPEGTS, @SerialName("hls") HLS }
