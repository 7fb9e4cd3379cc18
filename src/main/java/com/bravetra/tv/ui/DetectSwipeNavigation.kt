/*
 * Follows one pointer from its first press until it lifts, and turns a long horizontal drag into a
 * viewerNav step through the photo list, passing the shared index, list, panel, paging and loading
 * states along unchanged.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

// Horizontal swipe: moves past 80px are consumed, a release past 200px navigates.
internal suspend fun AwaitPointerEventScope.detectSwipeNavigation(
    index: MutableState<Int>, allIds: MutableState<List<Int>>, showPanel: MutableState<Boolean>,
    loadMore: (suspend (Int) -> List<Int>)?, scope: CoroutineScope,
    loadingMore: MutableState<Boolean>, page: MutableState<Int>
) {
    // The Initial pass and requireUnconsumed = false let this see the press before child elements
    // and even after they have consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var lastX = down.position.x
    var upMs = 0L
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // If the tracked pointer is missing from an event, the loop ends with upMs still 0, so
        // nothing navigates.
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (ch.pressed) {
            lastX = ch.position.x
            val dx = lastX - down.position.x
            if (abs(dx) > 80f) ch.consume()
        } else { upMs = ch.uptimeMillis; break }
    }
    if (upMs == 0L) return
    val dx = lastX - down.position.x
    // A left drag from x 500 to 250 gives dx = -250, which passes direction 1; a right drag passes
    // -1.
    if (abs(dx) > 200f) viewerNav(index, allIds, showPanel, loadMore, scope, loadingMore, page, if (dx < 0) 1 else -1)
}
