/*
 * Suspends on ApiClient.fullClusterFaces() and returns the result's toString() text.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun fullClusterFacesOutput(): String = ApiClient.fullClusterFaces().toString()
