/*
 * Wraps a list of minimal face groups, each an id plus optional name, with no count.
 */
package com.bravetra.tv.data

data class FaceGroupSimpleList(
    val items: List<FaceGroupSimple>
)
