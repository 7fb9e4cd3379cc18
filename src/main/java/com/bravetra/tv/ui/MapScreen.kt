/*
 * The map of photo locations: the server's map page (GET /api/map) in a TvMapWebView. The page
 * gets the token as the media URLs carry it and, when a focus is set, the point to centre on
 * (lat, lng) and the photo to mark (photo_id); the focus is then consumed once. The D-pad keys
 * go to the page through the WebView's own dispatch.
 */
package com.bravetra.tv.ui

import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bravetra.tv.net.ApiClient

@Composable
fun MapScreen(focus: Triple<Double, Double, Int?>?, onFocusConsumed: () -> Unit) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            TvMapWebView(context).apply {
                settings.javaScriptEnabled = true
                // Links of the page open here, not in a browser.
                webViewClient = WebViewClient()
                val url = ApiClient.buildUrl(
                    "/api/map",
                    mapOf("token" to ApiClient.token, "lat" to focus?.first, "lng" to focus?.second, "photo_id" to focus?.third),
                )
                loadUrl(url.toString())
                if (focus != null) onFocusConsumed()
                // Once attached, the page takes the focus, so the D-pad keys go to it.
                post { requestFocus() }
            }
        },
    )
}
