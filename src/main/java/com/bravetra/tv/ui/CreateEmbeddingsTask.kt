/*
 * Calls ApiClient.createEmbeddings() and returns its taskId prefixed by "task=".
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun createEmbeddingsTask(): String = "task=" + ApiClient.createEmbeddings().taskId
