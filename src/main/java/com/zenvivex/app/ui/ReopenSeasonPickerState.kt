/*
 * Provides a Boolean flag starting false, saved by rememberSaveable so it survives activity
 * recreation.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun ReopenSeasonPickerState(): MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }
