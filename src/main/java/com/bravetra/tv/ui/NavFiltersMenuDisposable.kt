/*
 * Clears the NavMenu key handler when the owning effect leaves composition.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.DisposableEffectResult

class NavFiltersMenuDisposable : DisposableEffectResult {
    override fun dispose() {
        NavMenu.onKey = null
    }
}
