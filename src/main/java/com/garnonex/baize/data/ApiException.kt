/*
 * Carries the HTTP status, message and optional error code as an IOException.
 */
package com.garnonex.baize.data

import java.io.IOException

class ApiException(val statusCode: Int, override val message: String, val code: String? = null) : IOException(message)
