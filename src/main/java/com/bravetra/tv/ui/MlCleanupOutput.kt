/*
 * Suspends on ApiClient.mlCleanup() and returns the result's toString() text.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun mlCleanupOutput(): String = ApiClient.mlCleanup().toString()
