/*
 * Warms Coil's image cache with 256-pixel thumbnails of the photos next to the current one: two
 * ahead and one behind.
 */
package com.bravetra.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import coil.ImageLoader
import coil.request.ImageRequest
import com.bravetra.tv.net.ApiClient

// Positions relative to the current index whose thumbnails are prefetched.
private val offsets = intArrayOf(1, 2, -1)

suspend fun prefetchThumbnails(
    index: MutableState<Int>,
    allIds: MutableState<List<Int>>,
    loader: ImageLoader,
    context: Context,
) {
    for (o in offsets) {
        // The index is read again on each pass. If it changes while a request is suspended, the
        // later offsets use the new position.
        val i = index.value
        val p = i + o
        // With index 0 in a list of 3, offset -1 gives -1 and is skipped.
        if (p < 0 || p >= allIds.value.size) continue
        // warm the image cache with the neighbour's thumbnail; failures are ignored
        runCatching { loader.execute(ImageRequest.Builder(context).data(ApiClient.thumbnailUrl(allIds.value[p])).size(256).build()) }
    }
}
