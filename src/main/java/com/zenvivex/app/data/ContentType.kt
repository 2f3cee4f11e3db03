/*
 * Lists the three content kinds: LIVE, MOVIE and SERIES.
 */
package com.zenvivex.app.data

enum class ContentType { LIVE, MOVIE, SERIES }
