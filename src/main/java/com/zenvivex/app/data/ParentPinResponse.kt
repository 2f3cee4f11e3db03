/*
 * Serializable reply where any missing field decodes to ok false, parentPin "0000" or an empty
 * message.
 */
package com.zenvivex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ParentPinResponse(val ok: Boolean = false, val parentPin: String = "0000", val message: String = "")
