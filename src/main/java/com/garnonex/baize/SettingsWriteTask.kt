package com.garnonex.baize

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private class SettingsWriteTask(
    private val previous: Deferred<*>?,
    private val operation: suspend () -> Unit
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // Waits for the prior write so writes run in order; a failed previous write does not stop
        // this one.
        previous?.join()
        return try {
            Result.success(operation())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            Result.failure(caught)
        }
    }
}
