/*
 * Full-screen photo viewer that shows a list of photo ids, starting at a given position, and
 * passes them to ViewerScreen. Callers go through open(), which stores the ids, start and an
 * optional tail loader in the static pending holder and also puts the ids and start into the
 * Intent, because a suspend lambda cannot travel in extras. onCreate reads the extras first and
 * uses pending for anything missing. The companion's pending and running fields are process-wide
 * state, and every touch or key press refreshes MainActivity.lastInteraction.
 */
package com.bravetra.tv

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.ViewerScreen

class ViewerActivity : ComponentActivity() {

    override fun onUserInteraction() {
        super.onUserInteraction()
        MainActivity.lastInteraction = SystemClock.elapsedRealtime()
    }

    /**
     * Escape is consumed on both down and up. Back fires only on an up that was not cancelled, so
     * one press means exactly one back.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        MainActivity.lastInteraction = SystemClock.elapsedRealtime()
        if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                onBackPressedDispatcher.onBackPressed()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any early finish() below. onDestroy clears it, so it stays true for the whole
        // life of this instance.
        running = true
        // Полноэкранный просмотр: системные бары скрыты, показываются свайпом.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Prefs.init must run before ApiClient.syncFromPrefs, so keep these two calls in this
        // order.
        Prefs.init(this)
        ApiClient.syncFromPrefs()

        // Сессия слайдшоу завершается, если открытие не было ею помечено.
        if (!SlideshowShortcut.consumeTrack()) SlideshowShortcut.endSession()
        // Без сенсорного экрана (телевизор) — только альбомная ориентация.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // Read the volatile field once, so that ids and loadMore come from the same Pending even
        // if open() replaces it meanwhile.
        val pending = pending
        // Intent extras take priority and pending.ids is only the fallback. Start always comes
        // from the extra, defaulting to 0, never from pending.start. The tail loader is taken only
        // when pending holds these same ids, so a viewer made anew after a later open() does not
        // page in that other viewer's feed.
        val ids = intent.getIntArrayExtra(EXTRA_IDS)?.toList() ?: pending?.ids ?: emptyList()
        val start = intent.getIntExtra(EXTRA_START, 0)
        // With no ids there is nothing to show, so the activity closes before any UI is set.
        if (ids.isEmpty()) {
            finish()
            return
        }

        setContent {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                ViewerScreen(
                    ids = ids,
                    start = start,
                    onClose = { finish() },
                    onOpen = remember(this@ViewerActivity) {
                        { newIds, newStart, loadMore -> open(this@ViewerActivity, newIds, newStart, loadMore) }
                    },
                    loadMore = pending?.takeIf { it.ids == ids }?.loadMore
                )
            }
        }
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_IDS = "ids"
        private const val EXTRA_START = "start"

        /** Список ID и подгрузчик конца ленты, передаваемые в просмотрщик мимо Intent. */
        private class Pending(
            val ids: List<Int>,
            val start: Int,
            val loadMore: (suspend (page: Int) -> List<Int>)?
        )

        /**
         * Holds the arguments of the most recent open() call. Every call overwrites it.
         */
        @Volatile private var pending: Pending? = null

        /** true, пока ViewerActivity открыта. */
        @Volatile var running: Boolean = false

        /** Открыть просмотрщик на [start] из [ids]; [loadMore] догружает хвост. */
        fun open(
            context: Context,
            ids: List<Int>,
            start: Int,
            loadMore: (suspend (page: Int) -> List<Int>)?
        ) {
            // Assigned before startActivity so that the new activity's onCreate finds it.
            pending = Pending(ids, start, loadMore)
            context.startActivity(
                Intent(context, ViewerActivity::class.java)
                    .putExtra(EXTRA_IDS, ids.toIntArray())
                    .putExtra(EXTRA_START, start)
            )
        }
    }
}
