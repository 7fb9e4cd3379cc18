/*
 * Calls ApiClient.processExistingFaces() and returns its taskId prefixed by "task=".
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun processExistingFacesTask(): String = "task=" + ApiClient.processExistingFaces().taskId
