package com.garnonex.baize.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> submitWithUiCompletion(
    operation: suspend () -> T,
    onSuccess: (T) -> Unit,
    onFailure: (Exception) -> Unit,
    onFinished: () -> Unit,
    uiDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    // The operation runs on the caller's coroutine context; onFinished and the single
    // terminal callback are delivered together on uiDispatcher.
    @Suppress("TooGenericExceptionCaught")
    val result = try {
        Result.success(operation())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        Result.failure(cause)
    }
    withContext(uiDispatcher) {
        onFinished()
        // The cast always holds, since only Exception subclasses are caught into the failure
        // result.
        result.fold(onSuccess = onSuccess, onFailure = { onFailure(it as Exception) })
    }
}
