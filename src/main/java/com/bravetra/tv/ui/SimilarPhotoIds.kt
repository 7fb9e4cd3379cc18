/*
 * Fetches one 96-item page of photos similar to a photo and keeps only their ids.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient

internal suspend fun similarPhotoIds(photo: Photo, page: Int): List<Int> {
    return ApiClient.similarPhotos(photo.id, page, perPage = 96).items.map { it.id }
}
