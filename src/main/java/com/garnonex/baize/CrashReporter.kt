/*
 * Keeps one crash summary in a private file so that a later launch can read and delete it. install
 * wraps the existing default uncaught-exception handler. The wrapper writes a JSON summary of the
 * failure, replacing any earlier one, and then passes the failure to the previous handler.
 * takePending returns that text or null, and markUploaded deletes the file.
 */
package com.garnonex.baize

import android.content.Context
import org.json.JSONObject

object CrashReporter {
    private const val FILE_NAME = "pending_crash.json"

    fun install(context: Context) {
        val fallback = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
            runCatching {
                // The class name, message and thread name are cut to 120, 1000 and 80 characters
                // to limit the file's size.
                val payload = JSONObject()
                    .put("platform", "android")
                    .put("app_version", "0.1.8")
                    .put("error_type", failure.javaClass.name.take(120))
                    .put("message", (failure.message ?: "uncaught exception").take(1000))
                    .put("details", JSONObject().put("thread", thread.name.take(80)))
                context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE).use {
                    it.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }
            fallback?.uncaughtException(thread, failure)
        }
    }

    /**
     * A missing, unreadable or blank file yields null.
     */
    fun takePending(context: Context): String? = runCatching {
        context.openFileInput(FILE_NAME).bufferedReader().use { it.readText() }.takeIf(String::isNotBlank)
    }.getOrNull()

    fun markUploaded(context: Context) {
        context.deleteFile(FILE_NAME)
    }
}
