/*
 * Fetches the remote version and compares it with the installed build; a newer one goes into
 * updateRemote, and every other outcome is a message in info.
 */
package com.bravetra.tv.ui

import android.content.Context

import com.bravetra.tv.net.AppVersionInfo
import com.bravetra.tv.net.UpdateChecker

suspend fun checkForUpdate(
    context: Context,
    checkingUpdate: (Boolean) -> Unit,
    info: (String?) -> Unit,
    updateRemote: (AppVersionInfo?) -> Unit
) {
    val remote = UpdateChecker.fetchRemoteVersion()
    // Cleared before the branches, so the checking flag drops whichever one runs.
    checkingUpdate(false)
    when {
        remote == null -> info("Сервер не ответил (нет tv_app_version.json?)")
        remote.versionCode > UpdateChecker.localVersionCode(context) -> updateRemote(remote)
        else -> info("У вас последняя версия (build ${remote.versionCode})")
    }
}
