package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

// Подгрузка id фото конкретного дня для слайд-шоу.
internal suspend fun loadDayPhotoIds(page: Int, day: String): List<Int> =
    ApiClient.listPhotos(
        page = page,
        perPage = 96,
        typeFile = "photo",
        dateFrom = day,
        dateTo = day
    ).items.map { it.id }
