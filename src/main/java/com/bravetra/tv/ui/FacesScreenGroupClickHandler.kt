/*
 * Click action for a group tile: it marks the group as focused in shared state, then opens it.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.FaceGroupItem

internal class FacesScreenGroupClickHandler(
    private val fs: FacesState,
    private val g: FaceGroupItem,
    private val onOpenGroup: (Int?, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        fs.focusGroupId = g.groupId
        // A null name falls back to a label built from the group id.
        onOpenGroup(g.groupId, g.name ?: "Группа ${g.groupId}")
    }
}
