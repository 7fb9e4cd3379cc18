/*
 * Deletes the photo on the server, then removes the id at the current index from the shared list.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient

internal suspend fun deletePhotoAndAdvance(
    photo: Photo, onExit: (Int) -> Unit,
    allIds: MutableState<List<Int>>, index: MutableState<Int>, message: MutableState<String?>
) {
    runCatching { ApiClient.deletePhoto(photo.id) }.onSuccess {
        val ids = allIds.value.toMutableList()
        ids.removeAt(index.value)
        allIds.value = ids
        // If the list is now empty, onExit gets the old index; otherwise, deleting the last of
        // five ids (index 4) leaves four, so the index becomes 3.
        if (ids.isEmpty()) onExit(index.value)
        else if (index.value >= ids.size) index.value = ids.lastIndex
    }.onFailure { message.value = it.message }
}
