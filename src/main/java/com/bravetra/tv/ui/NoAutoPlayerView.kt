/*
 * Wraps a media3 PlayerView so its controller appears only after a touch or key press. userWants
 * records that gesture, and showController is gated on it. hideController clears the flag, so
 * later automatic show requests are ignored again.
 */
package com.bravetra.tv.ui

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.media3.ui.PlayerView

// PlayerView whose controller only shows on an explicit gesture it sees (a touch
// or a key press). Other requests to show the controller are ignored until then.
internal class NoAutoPlayerView(context: Context) : PlayerView(context) {
    private var userWants = false

    override fun showController() {
        if (userWants) super.showController()
    }

    override fun hideController() {
        userWants = false
        super.hideController()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && useController) {
            userWants = true
            super.showController()
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN sets the flag, so a press and release counts once. The event is still
        // passed on to PlayerView afterwards.
        if (event.action == KeyEvent.ACTION_DOWN && useController) {
            userWants = true
            super.showController()
        }
        return super.dispatchKeyEvent(event)
    }
}
