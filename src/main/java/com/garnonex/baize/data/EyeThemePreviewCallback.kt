/*
 * Turns an OkHttp callback into a coroutine result. A network failure resumes the continuation
 * with its IOException. A response resumes it with the body bytes, or with null when the status is
 * unsuccessful, there is no body, or the body is over the size cap.
 */
package com.garnonex.baize.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.Buffer

internal class EyeThemePreviewCallback(
    private val continuation: CancellableContinuation<ByteArray?>
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        // Skips resuming once the continuation is cancelled or already completed.
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val bytes = try {
            // use closes the response even if reading throws.
            response.use { readBody(it) }
        } catch (error: IOException) {
            if (continuation.isActive) continuation.resumeWithException(error)
            return
        }
        if (continuation.isActive) continuation.resume(bytes)
    }

    // Reads at most 2 MiB; anything larger yields null.
    private fun readBody(response: Response): ByteArray? {
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // contentLength is -1 when the length is unknown, so the loop below still enforces the
        // cap.
        if (body.contentLength() > 2097152L) return null
        val source = body.source()
        val output = Buffer()
        var total = 0L
        while (total <= 2097152L) {
            // Asking for one byte past the cap exposes oversize bodies: 2097152 bytes reach -1 and
            // are kept, while 2097153 bytes end the loop and yield null.
            val read = source.read(output, 2097153L - total)
            if (read == -1L) break
            total += read
        }
        if (total > 2097152L) return null
        return output.readByteArray()
    }
}
