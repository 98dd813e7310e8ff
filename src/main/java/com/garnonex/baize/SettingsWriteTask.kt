/*
 * Runs a settings write after any previous deferred finishes and returns the outcome as a Result.
 */
package com.garnonex.baize

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class SettingsWriteTask<T>(
    private val previous: Deferred<*>?,
    private val operation: suspend () -> T
) : suspend (CoroutineScope) -> Result<T> {
    override suspend fun invoke(scope: CoroutineScope): Result<T> {
        // join does not rethrow the previous failure, so a failed write does not block this one.
        previous?.join()
        return try {
            Result.success(operation())
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown, not wrapped, so the coroutine still cancels.
            throw cancelled
        } catch (caught: Exception) {
            Result.failure(caught)
        }
    }
}
