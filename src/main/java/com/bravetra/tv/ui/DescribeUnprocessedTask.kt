/*
 * Calls ApiClient.describeUnprocessed() and returns its taskId prefixed by "task=".
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun describeUnprocessedTask(): String = "task=" + ApiClient.describeUnprocessed().taskId
