/*
 * Wraps a response body that lists dates as plain strings.
 */
package com.garnonex.baize.data

data class DialogueDateListResponse(val dates: List<String>)
