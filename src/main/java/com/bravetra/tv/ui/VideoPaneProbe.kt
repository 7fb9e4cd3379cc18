/*
 * Probes a video URL with a one-byte range request through the shared HTTP client, so callers can
 * learn its status before playing.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient
import okhttp3.Request

// Requests the first byte of the video with a Range header and returns the
// HTTP status, or 0 if the request fails.
internal fun probeRangeCode(url: String): Int {
    return runCatching {
        val request = Request.Builder().url(url).header("Range", "bytes=0-0").build()
        // use closes the response once its status is read, so no body is kept open.
        ApiClient.http.newCall(request).execute().use { it.code }
    }.getOrDefault(0)
}
