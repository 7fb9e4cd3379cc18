/*
 * Loads the first page of the day's photo ids, then closes the dialog, records a slideshow session
 * and opens the viewer with a loader for later pages; an empty day or a failure only sets
 * messageState.
 */
package com.bravetra.tv.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravetra.tv.SlideshowShortcut
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.SlideshowFeed
import kotlinx.coroutines.CancellationException

// Старт слайд-шоу «день в ленте»: фиксируем контекст сессии и открываем вьюер.
internal suspend fun startDaySlideshow(
    day: String,
    onDismiss: () -> Unit,
    context: Context,
    photo: Photo,
    onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    messageState: MutableState<String?>
) {
    runCatching {
        val ids = loadDayPhotoIds(1, day)
        if (ids.isEmpty()) {
            messageState.value = "В этот день пусто"
        } else {
            onDismiss()
            // Контекст сессии: star + день.
            SlideshowShortcut.startSession(
                context = context,
                ctx = SlideshowFeed.Ctx(photo.id, "star", "photo", day = day)
            )
            // If the photo is not on the first page, indexOf gives -1, so the viewer starts at 0.
            onOpenViewer(ids, ids.indexOf(photo.id).coerceAtLeast(0)) { page -> loadDayPhotoIds(page, day) }
        }
    }.onFailure { if (it is CancellationException) throw it; messageState.value = "Ошибка: ${it.message}" }
}
