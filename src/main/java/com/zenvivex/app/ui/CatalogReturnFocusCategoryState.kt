/*
 * Provides a nullable String holder starting null, kept by rememberSaveable through recreation;
 * each call site has its own.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun CatalogReturnFocusCategoryState(): MutableState<String?> = rememberSaveable { mutableStateOf<String?>(null) }
