/*
 * Compose effect result that ties an ExoPlayer's lifetime to an effect: when the effect is cleaned
 * up, the player is released.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * OnDispose hook that releases the player when the effect is cleaned up.
 */
class VideoPaneDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // A released player cannot be reused, so a new one must be built.
        player.release()
    }
}
