/*
 * Action that clears the reopen-season-picker flag by setting it to false.
 */
package com.zenvivex.app.ui

import androidx.compose.runtime.MutableState

internal class ResetSeasonPickerAction(private val reopenSeasonPicker: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { reopenSeasonPicker.value = false }
}
