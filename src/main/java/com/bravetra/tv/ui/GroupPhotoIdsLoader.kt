/*
 * Fetches one fifty-item page of a group's photos and returns their ids.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun loadGroupPhotoIds(groupId: Int, page: Int): List<Int> {
    val res = ApiClient.groupPhotos(groupId, page, GROUP_PAGE)
    return res.items.map { it.id }
}
