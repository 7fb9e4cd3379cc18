/*
 * Fetches the remote version and compares it with the installed build; a newer one goes into
 * updateRemote, and every other outcome is a message in info.
 */
package com.bravetra.tv.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravetra.tv.net.AppVersionInfo
import com.bravetra.tv.net.UpdateChecker

suspend fun checkUpdate(
    context: Context,
    checkingUpdate: MutableState<Boolean>,
    info: MutableState<String?>,
    updateRemote: MutableState<AppVersionInfo?>
) {
    val remote = UpdateChecker.fetchRemoteVersion()
    // Cleared before the branches, so the checking flag drops whichever one runs.
    checkingUpdate.value = false
    when {
        remote == null -> info.value = "Сервер не ответил (нет tv_app_version.json?)"
        remote.versionCode > UpdateChecker.localVersionCode(context) -> updateRemote.value = remote
        else -> info.value = "У вас последняя версия (build ${remote.versionCode})"
    }
}
