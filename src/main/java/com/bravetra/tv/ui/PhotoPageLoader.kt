/*
 * Prefetches the grid image of every photo in a page through Coil's ImageLoader, one request after
 * another, to warm its caches before the tiles ask.
 */
package com.bravetra.tv.ui

import android.content.Context

import coil.ImageLoader
import coil.request.ImageRequest

import com.bravetra.tv.data.PhotoList
import com.bravetra.tv.net.ApiClient

import kotlinx.coroutines.CoroutineScope

internal class PhotoPageLoader(
    private val res: PhotoList, private val loader: ImageLoader,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        res.items.forEach { p ->
            val gridUrl = if (p.hasThumbnail == true) ApiClient.thumbnailUrl(p.id) else ApiClient.photoFileUrl(p.id)
            try {
                // Each failure is swallowed so one bad image does not stop the rest; size 256
                // bounds the decoded image.
                loader.execute(ImageRequest.Builder(context).data(gridUrl).size(256).build())
            } catch (_: Throwable) { }
        }
    }
}
