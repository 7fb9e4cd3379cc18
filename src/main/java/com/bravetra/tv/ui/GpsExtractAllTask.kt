/*
 * Calls ApiClient.gpsExtract with true and returns "task=" plus taskId.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun gpsExtractAllTask(): String = "task=" + ApiClient.gpsExtract(true).taskId
