/*
 * Provides a nullable String holder starting null; rememberSaveable keeps its value when the
 * activity is recreated.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun CatalogReturnFocusUrlState(): MutableState<String?> = rememberSaveable { mutableStateOf<String?>(null) }
