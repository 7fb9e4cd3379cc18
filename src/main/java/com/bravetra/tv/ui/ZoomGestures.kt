/*
 * Handles one touch gesture, from the first finger down until it is lifted or the gesture ends,
 * and turns it into changes of the shared pan, scale and touched states. Any frame with two or
 * more pressed pointers is a pinch, and the rest of the gesture then counts as a pinch only.
 * Otherwise the primary finger pans a zoomed photo, and its release is read as a swipe, a single
 * tap or a double tap. The last-tap refs must stay alive across calls for double taps to be
 * detected.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntSize
import com.bravetra.tv.data.CropState
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Жесты просмотра фото: одним пальцем — панорама, свайп на соседнее фото и двойной тап,
 * двумя пальцами — масштаб и сдвиг.
 */
suspend fun AwaitPointerEventScope.zoomGestures(
    minScale: State<Float>,
    posCache: SnapshotStateMap<Pair<Int, String>, Triple<Float, Float, Float>>,
    posKey: Pair<Int, String>,
    onSwipe: (Int) -> Unit,
    lastTapUp: Ref.LongRef,
    lastTapPos: Ref.ObjectRef<Offset>,
    photoAr: Float,
    coverH: Float,
    coverW: Float,
    pan: MutableState<Offset>,
    scale: MutableState<Float>,
    touched: MutableState<Boolean>,
    tapToken: MutableState<Long>,
    screenPx: MutableState<IntSize>,
    savedCrop: MutableState<CropState?>,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var dx = 0f; var dy = 0f   // смещение основного пальца от точки касания
    var pinchSpan = 0f
    var pinchBase = 1f
    var centroid0 = Offset.Zero
    var multi = false
    var dragging = false
    var anchor = down.position
    var upTime = 0L
    // Pan at touch-down, restored before a swipe so the next photo's cache entry gets the pre-drag
    // position.
    val downPan = pan.value
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Main)
        val active = ev.changes.filter { it.pressed }
        if (active.size >= 2) {
            // Масштаб считается только по первым двум пальцам.
            val p1 = active[0].position
            val p2 = active[1].position
            val dist = (p1 - p2).getDistance()
            val centroid = (p1 + p2) / 2f
            // pinchSpan of 0 means this is the first two-finger frame, so it records the baseline
            // instead of scaling.
            if (pinchSpan == 0f) {
                pinchBase = scale.value
                centroid0 = centroid
                pinchSpan = dist
            } else {
                // For example, a span of 100 px at scale 1 spread to 200 px gives scale 2, clamped
                // to minScale..6. Spans of 20 px or less are skipped.
                if (pinchSpan > 20f && dist > 0f) {
                    val newScale = (dist * pinchBase / pinchSpan).coerceIn(minScale.value, 6f)
                    // двигаем панораму вслед за центроидом
                    val delta = centroid - centroid0
                    pan.value = pan.value + delta
                    scale.value = newScale
                    touched.value = true
                    centroid0 = centroid
                }
            }
            ev.changes.forEach { it.consume() }
            multi = true
            // Clearing upTime and setting multi stop a pinch from ending as a tap or swipe.
            upTime = 0L
            continue
        }
        // If the primary pointer is gone, the loop ends with upTime still 0, so nothing fires.
        val main = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!main.pressed) { upTime = main.uptimeMillis; break }
        dx = main.position.x - down.position.x
        dy = main.position.y - down.position.y
        // Once movement passes 30 px the flag stays set, and the release can no longer count as a
        // tap.
        if ((main.position - down.position).getDistance() > 30f) dragging = true
        if (dragging) {
            // Палец двигает панораму, если фото увеличено или уменьшено.
            // Сдвиг: новый pan = старый pan + (текущая − последняя позиция).
            if (!multi && (scale.value > 1.02f || scale.value < 0.98f)) {
                val cur = pan.value
                pan.value = Offset(cur.x + (main.position.x - anchor.x), cur.y + (main.position.y - anchor.y))
                touched.value = true
            }
            main.consume()
        }
        anchor = main.position
    }
    // Ends after a pinch or when the primary pointer vanished without a release.
    if (multi || upTime == 0L) return
    val held = upTime - down.uptimeMillis
    val shortTouch = held < 300L   // короткое касание

    if (dragging) {
        // Свайп: панорама возвращается к исходной, позиция кэшируется, затем переход по фото.
        if (abs(dy) > 120f && abs(dy) > abs(dx)) {
            pan.value = downPan
            posCache[posKey] = Triple(scale.value, downPan.x, downPan.y)
            onSwipe(if (dy < 0f) 1 else -1)
        } else if (abs(dx) > 120f) {
            // Near scale 1 any horizontal swipe over 120 px counts. When zoomed, only a quick
            // flick does, e.g. held 200 ms, dx −200, dy 50 gives onSwipe(1).
            if (scale.value in 0.98f..1.02f || shortTouch && abs(dx) > 150f && abs(dx) > 2 * abs(dy)) {
                pan.value = downPan
                posCache[posKey] = Triple(scale.value, downPan.x, downPan.y)
                onSwipe(if (dx < 0f) 1 else -1)
            }
        }
    } else if (shortTouch) {
        // A second short tap within 450 ms and 150 px of the previous one is a double tap.
        if (upTime - lastTapUp.element < 450L && (down.position - lastTapPos.element).getDistance() < 150f) {
            // Двойной тап: переключение между вписанным масштабом и сохранённым кропом
            // (или заполнением экрана, если кропа нет).
            tapToken.value = 0L
            touched.value = true
            val screenW = screenPx.value.width.toFloat()
            val screenH = screenPx.value.height.toFloat()
            var fitH = coverH
            var fitW = coverW
            // Fits the photo's aspect into the cover box, e.g. ar 1.5 in 1000×500 gives fitW 750,
            // fitH 500.
            if (photoAr * fitH >= fitW) {
                fitH = fitW / photoAr
            } else {
                fitW = fitH * photoAr
            }
            if (screenW > 0f && screenH > 0f && fitW > 0f && fitH > 0f) {
                // For a 1920×1080 screen and that 750×500 box, fit is 2.16 and fill is 2.56.
                val scaleX = screenW / fitW
                val scaleY = screenH / fitH
                val fitScale = min(scaleX, scaleY)
                val fillScale = max(scaleX, scaleY)
                val crop = savedCrop.value
                if (crop != null) {
                    val cropScale = crop.scale.coerceIn(minScale.value, 6f)
                    // The crop stores pan as fractions of the screen size.
                    val cropPan = Offset(crop.pan_x * screenW, crop.pan_y * screenH)
                    if (abs(scale.value - cropScale) < 0.03f && (pan.value - cropPan).getDistance() < 30f) {
                        scale.value = fitScale
                        pan.value = Offset.Zero
                    } else {
                        scale.value = cropScale
                        pan.value = cropPan
                    }
                } else if (scale.value >= (fitScale + fillScale) / 2f) {
                    scale.value = fitScale
                    pan.value = Offset.Zero
                } else {
                    scale.value = fillScale
                    pan.value = Offset.Zero
                }
            }
            // Zeroing the last tap keeps a third tap from forming another double tap.
            lastTapUp.element = 0L
        } else {
            lastTapUp.element = upTime
            lastTapPos.element = down.position
            // The tap's time is published as the token only when the photo is not zoomed in.
            if (scale.value <= 1.02f) {
                tapToken.value = upTime
            }
        }
    }
}
