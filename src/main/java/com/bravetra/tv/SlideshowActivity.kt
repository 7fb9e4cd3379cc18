/*
 * Runs a full-screen slideshow. onCreate builds an image view and a caption view, takes a feed
 * context from the intent extras or from the saved viewer shortcut, then loads the feed on a
 * single background thread, which also seeks to the start photo. Back on the main thread it hands
 * off to showNext, which downloads each frame in the background, fades it in and schedules itself again.
 * The stopped flag, the handler queue and the executor are shared by these steps, and onDestroy
 * clears all three so late callbacks do nothing.
 */
package com.bravetra.tv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bravetra.tv.net.SlideshowFeed
import java.util.concurrent.Executors

/**
 * Полноэкранное слайдшоу: берёт кадры из [SlideshowFeed].
 * Любая клавиша или тап закрывает экран.
 */
class SlideshowActivity : Activity() {

    /**
     * All UI updates and the next-frame timer go through this main-looper handler, so
     * removeCallbacksAndMessages in onDestroy cancels every pending step.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs feed loading and bitmap downloads in the order they are
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set in onDestroy and checked both before and after each download, so a frame that arrives
     * after the screen closes is dropped.
     */
    private var stopped = false
    private var frames: SlideshowFeed.Feed? = null
    /**
     * Counts frames shown rather than holding a bounded index; showNext wraps it with modulo feed
     * size.
     */
    private var idx = 0

    private var imageView: ImageView? = null
    private var captionView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Companion flag other threads can read; onDestroy clears it.
        running = true
        // Every entry and exit path stamps MainActivity.lastInteraction with the monotonic
        // elapsedRealtime clock.
        MainActivity.lastInteraction = SystemClock.elapsedRealtime()
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        // Prefs must be initialised before loadCtx and before showNext reads the interval.
        Prefs.init(applicationContext)

        // На сенсорных устройствах экран поворачивается вслед за датчиком.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        imageView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        captionView = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            textSize = 13f
            setPadding(48, 12, 48, 12)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            maxLines = 2
        }
        root.addView(imageView)
        root.addView(captionView)
        setContentView(root)
        root.isClickable = true
        // A tap anywhere on the black root closes the show, the same as a key press.
        root.setOnClickListener { MainActivity.lastInteraction = SystemClock.elapsedRealtime(); finish() }

        // This placeholder stays until the first bitmap clears it or the error text replaces it.
        captionView?.text = "Загрузка фото..."

        // Контекст: шорткат из просмотрщика (MODE_VIEWER) или фильтр из интента (MODE_FILTER).
        val ctx: SlideshowFeed.Ctx? = when (intent?.getStringExtra(EXTRA_MODE)) {
            MODE_VIEWER -> SlideshowShortcut.loadCtx(this)
            MODE_FILTER -> {
                // Filter mode sorts by star when no sort extra is sent. A blank album or search
                // becomes null, and a similar-to id of 0 or less means none.
                val sort = intent?.getStringExtra(EXTRA_SORT) ?: "star"
                SlideshowFeed.Ctx(
                    photoId = 0, sort = sort,
                    typeFile = intent?.getStringExtra(EXTRA_TYPE),
                    album = intent?.getStringExtra(EXTRA_ALBUM)?.takeIf { it.isNotBlank() },
                    search = intent?.getStringExtra(EXTRA_SEARCH)?.takeIf { it.isNotBlank() },
                    semantic = intent?.getBooleanExtra(EXTRA_SEMANTIC, false) ?: false,
                    similarTo = intent?.getIntExtra(EXTRA_SIMILAR_TO, 0)?.takeIf { it > 0 })
            }
            else -> null
        }
        // Фото, с которого начинается показ.
        val startId = intent?.getIntExtra(EXTRA_START_ID, -1)?.takeIf { it > 0 } ?: ctx?.photoId ?: 0

        executor.execute {
            // Any exception while building the feed or loading its first items yields null, which
            // shows the error caption instead of failing on the worker.
            val feed = try { SlideshowFeed.Feed(ctx).also { it.ensureMore(0) } } catch (_: Exception) { null }
            // Seek the feed to the start photo and begin there. ensureMore blocks on the network,
            // so this runs here on the worker.
            if (feed != null && ctx != null && startId > 0) {
                // startId takes a positive start_id extra, else the context's photoId, else 0.
                // Example: viewer mode with no extra and saved photo 42 gives 42, while filter
                // mode without the extra gives 0 and skips this seek.
                var tries = 0
                // Keeps extending the feed until startId appears. It stops when the feed
                // reports exhausted, when a call adds no items, or after 60 rounds.
                while (feed.indexOfId(startId) < 0 && !feed.exhausted && tries < 60) {
                    val before = feed.size
                    feed.ensureMore(feed.size - 1)
                    if (feed.size == before) break
                    tries++
                }
                // If startId was never found, indexOfId is negative and the show starts at
                // index 0.
                idx = feed.indexOfId(startId).coerceAtLeast(0)
            }
            // Assigned before the post, so showNext finds the feed when the post runs.
            frames = feed
            handler.post {
                if (feed == null || feed.size == 0) {
                    captionView?.text = "Нет фото — проверьте вход и сервер"
                    return@post
                }
                // The first frame appears at once, without the fade.
                showNext(immediate = true)
            }
        }
    }

    override fun onDestroy() {
        stopped = true
        running = false
        MainActivity.lastInteraction = SystemClock.elapsedRealtime()
        // Drops queued frames and timers, then interrupts any download that is running.
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Any key other than KEYCODE_UNKNOWN closes the show, and the event is consumed.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) { MainActivity.lastInteraction = SystemClock.elapsedRealtime(); finish(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /** Показать следующий кадр из [SlideshowFeed.Feed]. */
    private fun showNext(immediate: Boolean = false) {
        if (stopped) return
        // frames stays null until the worker finishes, so an earlier call returns.
        val feed = frames ?: return
        if (feed.size == 0) return
        // Wraps around: with 5 frames, idx 7 shows frame 2. A null frame returns before the next
        // step is posted, so the cycle ends there.
        val f = feed.get(idx % feed.size) ?: return
        // Incremented before the download, so the prefetch below asks for items past the frame
        // being shown.
        idx++
        executor.execute {
            // Догрузить ленту заранее.
            feed.ensureMore(idx)
            val bmp = SlideshowFeed.downloadBitmap(f.url)
            handler.post {
                // onDestroy may run while the download is still in progress.
                if (stopped) return@post
                val iv = imageView ?: return@post
                // A failed download keeps the previous image and caption but still schedules the
                // next frame.
                if (bmp != null) {
                    // Альбомный кадр заполняет экран, остальные вписываются целиком.
                    iv.scaleType = if (f.landscape) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                    if (immediate) { iv.setImageBitmap(bmp); iv.alpha = 1f }
                    else iv.animate().alpha(0f).setDuration(350).withEndAction {
                        iv.setImageBitmap(bmp); iv.animate().alpha(1f).setDuration(650).start()
                    }.start()
                    captionView?.text = ""
                }
                // The interval is at least 2 seconds: a stored 1 gives 2000 ms and 5 gives 5000
                // ms. The timer starts after the frame is posted, so download time adds to each
                // gap.
                handler.postDelayed({ showNext() }, Prefs.slideshowIntervalSec.coerceAtLeast(2) * 1000L)
            }
        }
    }

    /**
     * The extra keys and mode values are shared with SlideshowShortcut, which launches with
     * MODE_VIEWER.
     */
    companion object {
        /** Запущено ли слайдшоу сейчас. */
        @Volatile var running = false

        /** Режим: [MODE_VIEWER] (из просмотрщика) или [MODE_FILTER] (фильтр из интента). */
        const val EXTRA_MODE = "mode"
        const val MODE_VIEWER = "viewer"
        const val MODE_FILTER = "filter"
        /**
         * Only positive values count; the -1 default means no start photo was given.
         */
        const val EXTRA_START_ID = "start_id"
        const val EXTRA_SORT = "sort"
        const val EXTRA_TYPE = "type"
        const val EXTRA_ALBUM = "album"
        const val EXTRA_SEARCH = "search"
        const val EXTRA_SEMANTIC = "semantic"
        const val EXTRA_SIMILAR_TO = "similar_to"
    }
}
