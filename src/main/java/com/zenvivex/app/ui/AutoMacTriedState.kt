/*
 * Provides a Boolean flag starting false that rememberSaveable restores after activity recreation
 * and process death.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
internal fun AutoMacTriedState(): MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }
