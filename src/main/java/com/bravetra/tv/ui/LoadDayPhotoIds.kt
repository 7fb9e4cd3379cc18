package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

// Подгрузка id фото конкретного дня для слайд-шоу.
internal suspend fun loadDayPhotoIds(page: Int, day: String): List<Int> =
    ApiClient.listPhotos(
        page = page,
        limit = 96,
        typeFile = "photo",
        day = day
    ).items.map { it.id }
