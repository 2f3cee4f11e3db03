/*
 * Serializable payload pairing a mac with a parent PIN; serverId may be left out.
 */
package com.zenvivex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ParentPinRequest(val mac: String, val serverId: String = "", val parentPin: String)
