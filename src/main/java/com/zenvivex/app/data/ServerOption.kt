package com.zenvivex.app.data

import kotlinx.serialization.Serializable

/**
 * One server the panel offers to this MAC (`/api/servers`); serverId goes back in AuthRequest.
 */
@Serializable
data class ServerOption(val serverId: String, val name: String = "")
