package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Starts false, also after recreation: a login still running then reports to the old composition.
 * Each call site keeps its own value.
 */
@Composable
internal fun CheckingRegisteredAppState(): MutableState<Boolean> = remember { mutableStateOf(false) }
