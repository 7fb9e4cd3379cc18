/*
 * Maps ExoPlayer events onto caller-owned Compose state. The first rendered frame sets a flag,
 * reaching the end runs a callback, and errors step through a fallback chain. The caller reacts to
 * changes in these state values.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Player listener that wires playback events to the pane's state callbacks.
 */
class VideoPaneListener(
    private val firstFrame: MutableState<Boolean>,
    private val onEnded: () -> Unit,
    private val useTvRendition: MutableState<Boolean>,
    private val giveUp: MutableState<Boolean>,
    private val retryRequested: MutableState<Boolean>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        firstFrame.value = true
    }

    /**
     * Only STATE_ENDED is acted on. Buffering, ready and idle changes are ignored.
     */
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            onEnded()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Once the TV rendition is in use and giveUp is set, further errors change nothing.
        if (!useTvRendition.value) {
            // small render failed -> escalate to the TV rendition.
            useTvRendition.value = true
        } else if (!giveUp.value) {
            // TV rendition failed -> prepare again unless playback was given up.
            retryRequested.value = true
        }
    }
}
