/*
 * Requests page 1 of similar photos; an empty result or an error only writes a message into the
 * shared state, otherwise the caller is dismissed and the viewer opens.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CancellationException

internal suspend fun loadSimilarPhotos(
    photo: Photo,
    onDismiss: () -> Unit,
    onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    message: MutableState<String?>,
) {
    runCatching { ApiClient.similarPhotos(photo.id, page = 1, perPage = 96) }
        .onSuccess { page ->
            val ids = page.items.map { it.id }
            if (ids.isEmpty()) {
                message.value = "Похожих не найдено"
            } else {
                onDismiss()
                // The viewer starts at index 0 and fetches later pages by number through
                // similarPhotoIds.
                onOpenViewer(ids, 0) { pageNum -> similarPhotoIds(photo, pageNum) }
            }
        }
        .onFailure { if (it is CancellationException) throw it; message.value = "Похожие: ${it.message}" }
}
