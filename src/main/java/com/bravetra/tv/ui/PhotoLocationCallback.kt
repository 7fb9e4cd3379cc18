/*
 * A zero-argument action that calls cb with photo.id and the stored la and lo.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.Photo

/** Передаёт id фото и координаты в колбэк. */
internal class PhotoLocationCallback(
    private val cb: (Int, Double, Double) -> Unit,
    private val photo: Photo,
    private val la: Double,
    private val lo: Double,
) : () -> Unit {
    override fun invoke() {
        cb(photo.id, la, lo)
    }
}
