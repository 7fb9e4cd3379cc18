/*
 * Sends a photo's edited fields to ApiClient.editPhoto, passing null for each unchanged one, and
 * writes the result text into messageState.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState

import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CancellationException

internal suspend fun savePhotoEdits(
    photo: Photo,
    albumState: MutableState<String>,
    tagsState: MutableState<String>,
    descriptionState: MutableState<String>,
    messageState: MutableState<String?>
) {
    runCatching {
        val album = albumState.value
        // A blank album is treated like the current album and passed as null.
        val albumArg = if (album.isBlank() || album == photo.albumName) null else album

        val tags = tagsState.value
        // Null stored tags count as empty, so an empty field matches them.
        val tagsArg = if (tags == (photo.tags ?: "")) null else tags

        val description = descriptionState.value
        val descArg = if (description == (photo.description ?: "")) null else description

        ApiClient.editPhoto(photo.id, albumArg, tagsArg, descArg)
        messageState.value = "Сохранено"
    }.onFailure { if (it is CancellationException) throw it; messageState.value = "Ошибка: ${it.message}" }
}
