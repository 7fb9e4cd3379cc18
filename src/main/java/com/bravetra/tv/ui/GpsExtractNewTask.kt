/*
 * Calls ApiClient.gpsExtract with false and returns "task=" plus taskId.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun gpsExtractNewTask(): String = "task=" + ApiClient.gpsExtract(false).taskId
