/*
 * Runs a non-interactive fullscreen slideshow: on attach it builds a black frame with a full-size
 * image and a bottom caption, then loads the feed on a background worker. Each step picks the next
 * frame on the main thread, downloads its bitmap on the worker, and posts back to swap the image
 * and schedule the following step, so the views are only touched on the main looper. The stopped
 * flag, set on detach, ends the loop even for callbacks that are already queued.
 */
package com.bravetra.tv.dream

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.service.dreams.DreamService
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bravetra.tv.Prefs
import com.bravetra.tv.net.SlideshowFeed
import java.util.concurrent.Executors

/**
 * Screensaver: fullscreen photo slideshow with crossfades.
 * It is not interactive.
 */
class PhotoDreamService : DreamService() {

    private var imageView: ImageView? = null
    private var captionView: TextView? = null

    /**
     * Main-thread handler for UI updates coming from the worker and for the slide timer; detaching
     * clears every pending callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker serializes feed paging and downloads, so at most one bitmap fetch runs at a
     * time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var frames: SlideshowFeed.Feed? = null
    /**
     * Count of frames shown so far; it is taken modulo the feed size, so after the last frame the
     * slideshow wraps to the first.
     */
    private var idx = 0
    private var stopped = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isFullscreen = true
        isInteractive = false

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val image = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            adjustViewBounds = false
        }
        val caption = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            textSize = 14f
            setPadding(48, 16, 48, 16)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            maxLines = 2
        }
        root.addView(image)
        root.addView(caption)
        setContentView(root)

        imageView = image
        captionView = caption
        loadAndPlay()
    }

    override fun onDetachedFromWindow() {
        // Set before callbacks are cleared so that a post already running, or a download finishing
        // after shutdown, sees it and does nothing.
        stopped = true
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        super.onDetachedFromWindow()
    }

    private fun loadAndPlay() {
        Prefs.init(applicationContext)
        captionView?.text = "Загрузка фото..."
        executor.execute {
            try {
                val f = SlideshowFeed.Feed()
                // The first page loads synchronously on the worker; an empty result shows a
                // message and the loop never starts.
                f.ensureMore(0)
                frames = f
                if (f.size == 0) {
                    handler.post { captionView?.text = "Нет фото — проверьте вход и сервер" }
                    return@execute
                }
                handler.post { showNext(immediate = true) }
            } catch (e: Exception) {
                handler.post { captionView?.text = "Заставка: ${e.message}" }
            }
        }
    }

    private fun showNext(immediate: Boolean = false) {
        if (stopped) return
        val f = frames ?: return
        if (f.size == 0) return
        // With 5 frames and idx 7, frame 2 is shown and idx becomes 8.
        val frame = f.get(idx % f.size) ?: return
        idx++
        executor.execute {
            // Lets the feed fetch entries ahead of the new position on the worker before the
            // download.
            f.ensureMore(idx)
            val bmp = SlideshowFeed.downloadBitmap(frame.url)
            handler.post {
                if (stopped) return@post
                val iv = imageView ?: return@post
                if (bmp != null) {
                    iv.scaleType = if (frame.landscape) ImageView.ScaleType.CENTER_CROP
                    else ImageView.ScaleType.FIT_CENTER
                    // The first slide appears at once; later ones fade out over 350 ms, swap the
                    // bitmap, then fade back in over 650 ms.
                    if (immediate) {
                        iv.setImageBitmap(bmp); iv.alpha = 1f
                    } else {
                        iv.animate().alpha(0f).setDuration(350).withEndAction {
                            iv.setImageBitmap(bmp)
                            iv.animate().alpha(1f).setDuration(650).start()
                        }.start()
                    }
                    captionView?.text = ""
                }
                // interval follows the slideshow interval setting, at least 2 seconds
                val delay = (Prefs.slideshowIntervalSec.coerceAtLeast(2)) * 1000L
                // This is rescheduled even when bmp is null, so one failed download skips that
                // frame instead of ending the show; a setting of 1 second becomes a 2000 ms delay.
                handler.postDelayed({ showNext() }, delay)
            }
        }
    }
}
