/*
 * Focus listener for one group tile: it mirrors focus into a per-tile flag and, on gaining focus,
 * records the group in shared state.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.bravetra.tv.data.FaceGroupItem

internal class FacesScreenFocusHandler(
    private val fs: FacesState,
    private val g: FaceGroupItem,
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(st: FocusState) {
        focused.value = st.isFocused
        if (st.isFocused) {
            fs.focusGroupId = g.groupId
            // The shared focus counter rises only when focus is gained.
            NavMenu.focusTick++
        }
    }
}
