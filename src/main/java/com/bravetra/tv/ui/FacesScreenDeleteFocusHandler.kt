/*
 * Focus listener for a delete control that mirrors focus into a flag and bumps the shared counter
 * only on gain.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FacesScreenDeleteFocusHandler(
    private val delFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(st: FocusState) {
        delFocused.value = st.isFocused
        if (st.isFocused) NavMenu.focusTick++
    }
}
