/*
 * Suspends on ApiClient.clusterFaces() and returns the result's toString() text.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun clusterFacesOutput(): String = ApiClient.clusterFaces().toString()
