/*
 * Cancels the held OkHttp call when invoked, whatever the cause.
 */
package com.garnonex.baize.data

import okhttp3.Call

internal class CancelOnCancellation(
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
