/*
 * Holds a shared composable lambda that draws the album search hint text at 13sp, so screens can
 * reuse one instance.
 */
package com.bravetra.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val searchHintText: @Composable () -> Unit = {
    Text("Поиск по альбомам…", fontSize = 13.sp)
}
