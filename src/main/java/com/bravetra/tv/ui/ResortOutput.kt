/*
 * Suspends on ApiClient.resort() and returns the result's toString() text.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun resortOutput(): String = ApiClient.resort().toString()
