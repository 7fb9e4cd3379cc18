/*
 * Holds one task entry from JSON; task_id maps to taskId, and created_at keeps its snake_case
 * name.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class TaskItem(
    @SerializedName("task_id") val taskId: String,
    val name: String?,
    val status: String?,
    val progress: Int?,
    val message: String?,
    val error: String?,
    val created_at: String?,
)
