/*
 * Passes a trimmed folder path to ApiClient.uploadFromFolder and reports taskId and files_found.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.net.ApiClient

suspend fun uploadFolderTask(folderPathState: MutableState<String>): String {
    // Only reads the state, so the stored text keeps its whitespace.
    val path = folderPathState.value.trim()
    val ack = ApiClient.uploadFromFolder(path)
    return "task=" + ack.taskId + ", файлов=" + ack.files_found
}
