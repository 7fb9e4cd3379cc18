/*
 * Hosts the app's Compose UI in a full-screen activity and filters remote-control keys before
 * Compose receives them. onCreate sets up Prefs, ApiClient and SettingsSync first, then builds the
 * view tree and window flags, and finally posts a focus request. dispatchKeyEvent shares state
 * with NavMenu through canGoLeft, isOpen, onKey and requestOpen, and it consumes some keys before
 * they reach focused views. Every key event and user interaction updates lastInteraction, a
 * process-wide timestamp.
 */
package com.bravetra.tv

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SettingsSync
import com.bravetra.tv.ui.NavMenu

class MainActivity : ComponentActivity() {

    // 遥控器按键、触屏点击 → 登记最近活动时间。
    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInteraction = SystemClock.elapsedRealtime()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The stamp is taken before any early return, because the branches below consume keys
        // without calling super, and super is where onUserInteraction would be triggered.
        lastInteraction = SystemClock.elapsedRealtime()
        // ESC 键：抬起且未取消时触发返回（走 onBackPressedDispatcher）；按下与抬起都消费。
        if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                onBackPressedDispatcher.onBackPressed()
            }
            return true
        }
        // 无触屏设备（TV）上按下"←"：
        //   - 焦点无法再向左移动时打开左侧导航菜单；
        //   - 无论是否打开菜单都消费这次按键。
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
            && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            && event.action == KeyEvent.ACTION_DOWN
        ) {
            // canGoLeft 未登记或调用出错时按 false 处理
            val canGoLeft = runCatching { NavMenu.canGoLeft?.invoke() ?: false }.getOrDefault(false)
            if (!canGoLeft) NavMenu.requestOpen()
            return true
        }
        // 导航菜单打开时，上/下/确认键先交给菜单登记的按键处理器；处理器消费则吞掉该事件。
        if (NavMenu.isOpen && event.action == KeyEvent.ACTION_DOWN) {
            // Left, right and all other keys fall through to super even while the menu is open, as
            // do handled keys when onKey is unset or returns false.
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                    if (NavMenu.onKey?.invoke(event) == true) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs is initialised first, before the ApiClient and SettingsSync setup and before
        // Prefs.themeMode is read further down.
        Prefs.init(this)
        ApiClient.syncFromPrefs()
        SettingsSync.init(this)
        // 按设备类型选方向：触屏设备不限制方向；无触屏设备（TV）固定横屏（随传感器翻转）。
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // 自管理 ComposeView，以便设置根 view 的焦点属性。
        val composeView = ComposeView(this).apply {
            // The root accepts focus even in touch mode, and the child that receives focus later
            // gets the same two flags.
            isFocusableInTouchMode = true
            setContent { AppRoot() }
        }
        setContentView(composeView)

        // The legacy full-screen window flag hides the status bar, and the insets controller below
        // also hides both system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )

        // 全屏：内容延伸到系统栏下方并隐藏系统栏，滑动时可临时显示。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 系统状态栏图标颜色跟随 Prefs.themeMode：
        //   Android 11+ 用 WindowInsetsController.setSystemBarsAppearance()，
        //   Android 10 及以下用 decorView.systemUiVisibility 的 SYSTEM_UI_FLAG_LIGHT_STATUS_BAR 位。
        //   深色系 mode("dark"/"blue") → 浅色图标；浅色系 mode("light") → 深色图标；
        //   其他取值跟随系统 uiMode 的夜间模式。
        val lightStatusBar = when (Prefs.themeMode) {
            "light" -> true
            "dark", "blue" -> false
            else -> (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) !=
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        // The mask argument limits the change to APPEARANCE_LIGHT_STATUS_BARS, so other appearance
        // bits stay as they are, and the ?. call skips the update when no controller is returned.
        // For example, an unrecognised theme with the system in night mode makes lightStatusBar
        // false, which passes 0 and gives light icons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                if (lightStatusBar) android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (lightStatusBar)
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
        }

        // 下一帧把焦点交给 ComposeView 的根子节点，使遥控器按键可用。
        composeView.post {
            // 根子节点可能尚未创建，此时不处理。
            val target = composeView.getChildAt(0) ?: return@post
            // The child is made focusable in both modes so that requestFocusFromTouch can succeed;
            // that call also leaves touch mode, so D-pad focus becomes visible.
            target.isFocusable = true
            target.isFocusableInTouchMode = true
            target.requestFocusFromTouch()
        }
    }

    /**
     * lastInteraction is Volatile so that reads on other threads see the latest stamp. Its first
     * value is taken when the companion is loaded, so idle time counts from that moment until the
     * first input.
     */
    companion object {
        /** 全局最近活动时间（SystemClock.elapsedRealtime 毫秒）。 */
        @Volatile var lastInteraction: Long = SystemClock.elapsedRealtime()
    }
}
