/*
 * Uploads settings through SettingsSync.pushNow and reports a success or failure message through
 * onInfo.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.SettingsSync

suspend fun saveSettingsToServer(onInfo: (String) -> Unit) {
    val ok = SettingsSync.pushNow()
    onInfo(
        if (ok) "Настройки сохранены на сервер" else "Не удалось сохранить (нет входа?)")
}
