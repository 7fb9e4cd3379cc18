/*
 * Wraps a JSON object whose items array holds the TaskItem entries.
 */
package com.bravetra.tv.data

data class TaskList(val items: List<TaskItem>)
