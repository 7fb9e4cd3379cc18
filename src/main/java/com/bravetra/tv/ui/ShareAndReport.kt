/*
 * Shares one photo and, if sharing throws, writes the failure text into the given message state.
 */
package com.bravetra.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo

/** Поделиться фото; при ошибке показать её текст в сообщении. */
suspend fun shareAndReport(context: Context, photo: Photo, message: MutableState<String?>) {
    runCatching { shareMedia(context, photo) }
        .onFailure { message.value = "Шеринг: ${it.message}" }
}
