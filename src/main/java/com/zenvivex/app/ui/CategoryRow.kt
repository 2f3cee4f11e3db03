package com.zenvivex.app.ui

/**
 * Private, so only code in this file creates or reads these rows.
 */
private data class CategoryRow(val name: String, val count: Int)
