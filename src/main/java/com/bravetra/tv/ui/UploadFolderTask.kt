/*
 * Passes a trimmed folder path to ApiClient.uploadFromFolder and reports taskId and files_found.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun uploadFolderTask(folderPath: String): String {
    val path = folderPath.trim()
    val ack = ApiClient.uploadFromFolder(path)
    return "task=" + ack.taskId + ", файлов=" + ack.files_found
}
