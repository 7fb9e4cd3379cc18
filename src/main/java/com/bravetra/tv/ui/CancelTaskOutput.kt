package com.bravetra.tv.ui

import com.bravetra.tv.data.TaskItem
import com.bravetra.tv.net.ApiClient

/** Запрос отмены; текст ответа сервера. */
suspend fun cancelTaskOutput(task: TaskItem): String =
    ApiClient.cancelTask(task.taskId).toString()
