/*
 * Submits a group name from dialog state to ApiClient in a coroutine, using a shared busy flag to
 * keep to one request at a time.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Creates a group from the trimmed name unless it is empty or a request is already running;
// on failure shows the error and clears the busy flag.
private fun createGroupFromDialog(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    busyState: MutableState<Boolean>,
    onCreated: () -> Unit,
    errorState: MutableState<String>,
) {
    val name by nameState
    val trimmed = name.trim()
    if (trimmed.isEmpty() || busyState.value) return
    // The flag is set before launching, so a repeat call made before the coroutine starts is
    // already rejected.
    busyState.value = true
    scope.launch {
        try {
            ApiClient.createGroup(trimmed)
            // Runs only if createGroup returned without throwing, and busyState stays true on this
            // path.
            onCreated()
        } catch (e: Exception) {
            // A null exception message appears as the text "null".
            errorState.value = "Ошибка: ${e.message}"
            busyState.value = false
        }
    }
}
