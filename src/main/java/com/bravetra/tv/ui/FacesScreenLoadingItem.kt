/*
 * Grid item that shows a small spinner at the end of the face grid while a further page of groups
 * is loading.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Индикатор подгрузки следующей страницы в конце сетки.
@Composable
internal fun LazyStaggeredGridItemScope.FacesScreenLoadingItem(
    fs: FacesState,
    loading: MutableState<Boolean>,
) {
    // The spinner needs both a running load and at least one loaded group, so an initial load into
    // an empty list shows nothing here. When either is false the item emits no content.
    if (loading.value && fs.groups.isNotEmpty()) {
            // The full-width box with 12 dp padding centres the 22 dp spinner within the item's
            // width.
            Box(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            }
    }
}
