package com.bravetra.tv.data

/**
 * Crop settings made of a zoom scale and pan offsets, plus an optional ok flag.
 */
data class CropState(val ok: Boolean?, val scale: Float, val pan_x: Float, val pan_y: Float)
