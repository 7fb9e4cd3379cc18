/*
 * Both callbacks start null and must be assigned by the crop owner before callers invoke them.
 */
package com.bravetra.tv.ui

class CropHandle {
    var current: (() -> Triple<Float, Float, Float>)? = null
    var reset: (() -> Unit)? = null
}
