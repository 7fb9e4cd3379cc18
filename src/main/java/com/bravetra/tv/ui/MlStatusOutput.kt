/*
 * Suspends on ApiClient.mlStatus() and returns the result's toString() text.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.ApiClient

suspend fun mlStatusOutput(): String = ApiClient.mlStatus().toString()
