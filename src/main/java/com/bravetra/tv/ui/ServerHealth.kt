/*
 * Saves the typed server address into Prefs, resyncs ApiClient, then reports the health status
 * through onInfo.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.Prefs
import com.bravetra.tv.net.ApiClient

suspend fun saveAndVerifyServer(server: String, onInfo: (String) -> Unit) {
    Prefs.serverUrl = server
    ApiClient.syncFromPrefs()
    // A null health result becomes the unavailable message.
    onInfo(ApiClient.health()
        ?.let { h -> "Сервер: ${h.service} — ${h.status}" }
        ?: "Сервер недоступен")
}
