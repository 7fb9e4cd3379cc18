/*
 * Supplies theme colours that are picked at composition time from Prefs.themeMode and the system
 * dark setting, and Modifier extensions for TV remote input. The key modifiers all hook
 * onPreviewKeyEvent, so they see a key before the focused child does, and returning true consumes
 * it. keyLongPress and blockOkBriefly keep remembered state across recompositions. tvActivateOnOk
 * instead works on state that the caller owns and passes in.
 */
package com.bravetra.tv.ui

import android.os.SystemClock
import android.view.KeyEvent as AKeyEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.bravetra.tv.Prefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 三套主题的固定配色（暗色 / 亮色 / 蓝色）。「跟随系统」在组合时自己判亮/暗。
private val DarkBg = Color(0xFF000000); private val LightBg = Color(0xFFF2F2F7)
private val DarkCard = Color(0xFF1C1C1E); private val LightCard = Color(0xFFFFFFFF)
private val DarkText = Color(0xFFFFFFFF); private val LightText = Color(0xFF111111)
private val DarkText2 = Color(0xFFB8C1D9); private val LightText2 = Color(0xFF48484A)
private val DarkHint = Color(0xFF8A93A8); private val LightHint = Color(0xFF8E8E93)
private val BlueBg = Color(0xFF0F1123); private val BlueCard = Color(0xFF16213E)
private val BlueText = Color(0xFFFFFFFF); private val BlueText2 = Color(0xFFB8C1D9)
private val BlueHint = Color(0xFF8A93A8)
/**
 * This is read on every access, so a changed preference shows up at the next recomposition.
 * Color(Int) treats the value as packed ARGB.
 */
val accent: Color @Composable get() = Color(Prefs.accentColor.toInt())  // 强调色取自用户设置
// 主题设置（跟随系统 / 亮色 / 暗色 / 蓝色）→ 实际使用的 "light" / "dark" / "blue"。bg/card/text 颜色写死，不经 MaterialTheme。
@Composable fun themeKind(): String = when (Prefs.themeMode) {
    "light" -> "light"; "dark" -> "dark"; "blue" -> "blue"
    else -> if (isSystemInDarkTheme()) "dark" else "light"   // auto
}
/**
 * Each getter calls themeKind on every read. Any kind other than "light" or "blue" falls through
 * to the dark palette.
 */
val bgDark: Color @Composable get() = themeKind().let { if (it == "light") LightBg else if (it == "blue") BlueBg else DarkBg }
val bgCard: Color @Composable get() = themeKind().let { if (it == "light") LightCard else if (it == "blue") BlueCard else DarkCard }
val textPrimary: Color @Composable get() = themeKind().let { if (it == "light") LightText else if (it == "blue") BlueText else DarkText }
val textSecondary: Color @Composable get() = themeKind().let { if (it == "light") LightText2 else if (it == "blue") BlueText2 else DarkText2 }
val textHint: Color @Composable get() = themeKind().let { if (it == "light") LightHint else if (it == "blue") BlueHint else DarkHint }

// 方向键接管：上/下 主动交给 FocusManager 移焦，其它键放行。
@Composable
fun Modifier.tvArrowNav(): Modifier {
    val focusManager = LocalFocusManager.current
    return this.onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (e.nativeKeyEvent.keyCode) {
            // Returning true consumes the key, so the default traversal does not move focus a
            // second time.
            AKeyEvent.KEYCODE_DPAD_UP -> { focusManager.moveFocus(FocusDirection.Up); true }
            AKeyEvent.KEYCODE_DPAD_DOWN -> { focusManager.moveFocus(FocusDirection.Down); true }
            else -> false
        }
    }
}

// 遥控器上「长按 OK/Enter」：按住 ≥600ms 后松开时触发 onLongPress；短按的 KEYUP 照常放行。
@Composable
fun Modifier.keyLongPress(onLongPress: () -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    // A non-null job means a press is in progress. fired is set only by the timer coroutine.
    var job by remember { mutableStateOf<Job?>(null) }
    var fired by remember { mutableStateOf(false) }
    return this.onPreviewKeyEvent {
        val kc = it.nativeKeyEvent.keyCode
        if (kc != AKeyEvent.KEYCODE_DPAD_CENTER && kc != AKeyEvent.KEYCODE_ENTER) return@onPreviewKeyEvent false
        when (it.type) {
            KeyEventType.KeyDown -> {
                // Auto-repeat DOWNs, and any DOWN while the timer job is alive, are swallowed, so
                // a held key starts only one timer.
                if (it.nativeKeyEvent.repeatCount > 0 || job != null) return@onPreviewKeyEvent true  // 按住时的连发 DOWN 全部吸掉，只等这次 UP
                fired = false
                // For example, a key held 800 ms sets fired before the UP arrives, so the UP calls
                // onLongPress. A key released at 300 ms cancels the job while fired is still
                // false, and that UP passes on.
                job = scope.launch { delay(600); fired = true }   // 按住 ≥600ms → 标记
                true
            }
            KeyEventType.KeyUp -> {
                // The job is cancelled before fired is read, so the timer cannot flip the flag
                // after release.
                job?.cancel(); job = null
                if (fired) { fired = false; onLongPress(); true } else false
            }
            else -> false
        }
    }
}

// 界面出现后 ms 毫秒内吞掉 OK/Enter 的按下事件，避免刚进场就被误触发。
@Composable
fun Modifier.blockOkBriefly(ms: Long = 600): Modifier {
    // This is remembered once, so the blocking window runs from when the modifier first enters
    // composition, not from each recomposition.
    val openedAt = remember { android.os.SystemClock.elapsedRealtime() }
    // The handler lambda is rebuilt only when ms changes, and it keeps capturing the same
    // openedAt.
    val onKey = remember(ms) {
        { ev: KeyEvent ->
            if (ev.type != KeyEventType.KeyDown) false   // KEYUP 照常放行
            else {
                // For example, with ms=600 an OK pressed 400 ms after opening is consumed, while
                // one pressed at 700 ms passes through.
                val kc = ev.nativeKeyEvent.keyCode
                (kc == AKeyEvent.KEYCODE_DPAD_CENTER || kc == AKeyEvent.KEYCODE_ENTER) && android.os.SystemClock.elapsedRealtime() - openedAt < ms
            }
        }
    }
    return this.onPreviewKeyEvent(onKey)
}

// 编辑框的激活开关：未激活时按 OK/Enter 或点击 → active=true 并弹出软键盘。
// 用法：上层 remember { mutableStateOf(false) } 传入 active。
@Composable
fun Modifier.tvActivateOnOk(active: MutableState<Boolean>): Modifier {
    val kb = LocalSoftwareKeyboardController.current
    return this.onPreviewKeyEvent {
        // Once active is true, every key passes through to the field. pointerInput is keyed on
        // active.value, so the tap detector restarts on each change and stops listening once
        // active.
        if (!active.value && it.type == KeyEventType.KeyDown && (it.nativeKeyEvent.keyCode == AKeyEvent.KEYCODE_DPAD_CENTER || it.nativeKeyEvent.keyCode == AKeyEvent.KEYCODE_ENTER)) { active.value = true; kb?.show(); true } else false
    }.pointerInput(active.value) {
        // 未激活时只收点击（Tap）来激活；激活后不再拦截手势。
        if (!active.value) detectTapGestures(onTap = { active.value = true; kb?.show() })
    }
}
