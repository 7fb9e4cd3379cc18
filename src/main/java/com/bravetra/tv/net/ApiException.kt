/*
 * Pairs a numeric code with its message as an IOException.
 */
package com.bravetra.tv.net

import java.io.IOException

class ApiException(val code: Int, override val message: String) : IOException(message)
