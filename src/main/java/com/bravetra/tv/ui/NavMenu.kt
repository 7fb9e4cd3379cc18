/*
 * Holds process-wide menu overlay state shared by key handlers and the Compose UI. Only pending is
 * backed by snapshot state, so requestOpen and consume trigger recomposition. The volatile fields
 * are plain values that are visible across threads but not observed by composition.
 */
package com.bravetra.tv.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Shared state for the navigation menu overlay.
 *
 * Plain fields are read by activity-level key handlers / callbacks; the
 * recomposing UI reads the observable [pending] state.
 */
object NavMenu {
    private val pendingState: MutableState<Boolean> = mutableStateOf(false)

    /** Key handler; returns true when it consumed the key. */
    @Volatile
    var onKey: ((KeyEvent) -> Boolean)? = null

    /** True while the overlay is open. */
    @Volatile
    var isOpen: Boolean = false

    /** Counter used to signal that focus should be requested again. */
    @Volatile
    var focusTick: Int = 0

    /** Observable flag set by [requestOpen] and cleared by [consume]. */
    var pending: Boolean
        get() = pendingState.value
        /**
         * The setter is private, so only requestOpen and consume change the flag. Each write
         * updates pendingState, which recomposes every reader of pending.
         */
        private set(value) {
            pendingState.value = value
        }

    /** Optional gate telling whether moving left is allowed. */
    @Volatile
    var canGoLeft: (() -> Boolean)? = null

    fun requestOpen() {
        pending = true
    }

    fun consume() {
        pending = false
    }
}
