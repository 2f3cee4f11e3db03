/*
 * Provides an Int counter starting at 0, saved and restored across activity recreation by
 * rememberSaveable.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun CatalogReturnFocusTickState(): MutableState<Int> = rememberSaveable { mutableStateOf(0) }
