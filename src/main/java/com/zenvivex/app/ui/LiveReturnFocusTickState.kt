/*
 * Provides an Int counter starting at 0 that survives recreation through rememberSaveable; each
 * call gets its own.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun LiveReturnFocusTickState(): MutableState<Int> = rememberSaveable { mutableStateOf(0) }
