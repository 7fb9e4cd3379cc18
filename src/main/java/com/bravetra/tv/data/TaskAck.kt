/*
 * Holds a task acknowledgement; task_id maps to taskId, while files_found keeps its JSON name.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class TaskAck(
    val ok: Boolean?,
    @SerializedName("task_id") val taskId: String?,
    val files_found: Int?,
)
