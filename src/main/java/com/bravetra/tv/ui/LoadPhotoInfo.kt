/*
 * Fetches video or photo metadata depending on typeFile and writes it, or an error text, into
 * infoState.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState

import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CancellationException

// Метаданные показываем плоским списком “ключ: значение”.
internal suspend fun loadPhotoInfo(photo: Photo, infoState: MutableState<String>) {
    val result = runCatching {
        val metadata = if (photo.typeFile == "video") ApiClient.videoMetadata(photo.id) else ApiClient.photoMetadata(photo.id)
        // Each entry becomes one "key: value" line, and an empty map yields "Нет метаданных".
        metadata.entrySet()
            .joinToString("\n") { entry -> "${entry.key}: ${entry.value}" }
            .ifBlank { "Нет метаданных" }
    }

    infoState.value = result.getOrElse { if (it is CancellationException) throw it; "Ошибка: ${it.message}" }
}
