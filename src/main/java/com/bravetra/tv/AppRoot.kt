/*
 * Chooses between the login, home and group-photo screens from a single remembered Screen state,
 * and overlays an update dialog when a newer build is found. The start screen depends on whether
 * ApiClient.token is blank, so the token must already be loaded before composition begins.
 * GalleryState and FacesState are remembered above the when, so they survive the switch from home
 * into a group and back. Photos from both the home and group screens open in ViewerActivity
 * instead of a new Screen.
 */

package com.bravetra.tv

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.AppVersionInfo
import com.bravetra.tv.net.UpdateChecker
import com.bravetra.tv.ui.FacesState
import com.bravetra.tv.ui.GalleryState
import com.bravetra.tv.ui.GroupPhotosScreen
import com.bravetra.tv.ui.LoginScreen
import com.bravetra.tv.ui.MainScreen
import com.bravetra.tv.ui.UpdateDialog

import kotlin.text.isNullOrBlank

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // A bare Home() takes its tab from Screen.Home's default, while returning from a group passes
    // tab 2 explicitly.
    val screen = remember { mutableStateOf<Screen>(if (ApiClient.token.isNullOrBlank()) Screen.Login else Screen.Home()) }
    val gallery = remember { GalleryState() }
    val faces = remember { FacesState() }
    val pendingUpdate = remember { mutableStateOf<AppVersionInfo?>(null) }

    // 启动时后台检查新版本：远程 versionCode 高于本地且不是用户跳过的版本时弹出更新对话框
    LaunchedEffect(Unit) {
        if (!Prefs.autoUpdateCheck) return@LaunchedEffect
        // A null result ends the check with no dialog.
        val remote = UpdateChecker.fetchRemoteVersion() ?: return@LaunchedEffect
        val local = UpdateChecker.localVersionCode(context)
        // For example, remote 12 against local 12 stops here, remote 13 with updateSkipCode 13
        // stops on the next line, and remote 13 with skip code 12 shows the dialog.
        if (remote.versionCode <= local) return@LaunchedEffect
        if (remote.versionCode == Prefs.updateSkipCode) return@LaunchedEffect
        pendingUpdate.value = remote
    }

    // Both callbacks only clear pendingUpdate, which removes the dialog. It does not come back
    // while AppRoot stays composed, because the effect keyed on Unit does not run again.
    pendingUpdate.value?.let { remote ->
        UpdateDialog(
            remote = remote,
            onDismiss = { pendingUpdate.value = null },
            onSkipVersion = { pendingUpdate.value = null },
        )
    }

    when (val s = screen.value) {
        is Screen.Login -> LoginScreen(onLoggedIn = { screen.value = Screen.Home() })
        is Screen.Home -> {
            // s is smart-cast inside each branch, so tab, groupId and groupName are read without
            // casts.
            MainScreen(s.tab, gallery, faces, onOpenViewer = { ids, start, fetch ->
                // 在独立的 ViewerActivity 中打开照片
                ViewerActivity.open(context, ids, start = start, loadMore = fetch)
            }, onOpenGroup = { gid, name -> screen.value = Screen.GroupPhotos(gid, name) },
                onRelogin = { screen.value = Screen.Login })
        }
        is Screen.GroupPhotos -> {
            // 从分组详情返回 → 回到首页的第 2 号标签页。
            BackHandler { screen.value = Screen.Home(2) }
            GroupPhotosScreen(s.groupId, s.groupName, onOpenViewer = { ids, start, fetch ->
                // 在独立的 ViewerActivity 中打开照片
                ViewerActivity.open(context, ids, start = start, loadMore = fetch)
            })
        }
    }
}
