/*
 * Click action that only stores the group in the confirm-delete state; nothing is removed here.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.FaceGroupItem

internal class FacesScreenConfirmDeleteClick(
    private val g: FaceGroupItem,
    private val confirmDelete: MutableState<FaceGroupItem?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = g
    }
}
