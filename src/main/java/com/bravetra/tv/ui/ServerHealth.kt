/*
 * Saves the typed server address into Prefs, resyncs ApiClient, then shows the health status in
 * info.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState

import com.bravetra.tv.Prefs
import com.bravetra.tv.net.ApiClient

suspend fun refreshServerHealth(server: MutableState<String>, info: MutableState<String?>) {
    Prefs.serverUrl = server.value
    ApiClient.syncFromPrefs()
    // A null health result becomes the unavailable message.
    info.value = ApiClient.health()
        ?.let { h -> "Сервер: ${h.service} — ${h.status}" }
        ?: "Сервер недоступен"
}
