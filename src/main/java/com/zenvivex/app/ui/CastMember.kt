/*
 * Holds a cast member's name and a profile URL that may be null.
 */
package com.zenvivex.app.ui

data class CastMember(
    val name: String,
    val profileUrl: String?,
)
