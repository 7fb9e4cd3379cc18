/*
 * Reports which ML components are enabled and loaded, each as a nullable flag, and prints them on
 * one line where a null flag shows as the text null.
 */
package com.bravetra.tv.data

data class MlStatus(
    val enabled: Boolean?,
    val loaded: Boolean?,
    val captioner_loaded: Boolean?,
    val translator_loaded: Boolean?,
    val vector_loaded: Boolean?,
    val face_loaded: Boolean?,
) {
    /** Compact status line; translator state is not shown. */
    override fun toString(): String =
        "ML: enabled=$enabled loaded=$loaded caption=$captioner_loaded vector=$vector_loaded face=$face_loaded"
}
