/*
 * Loads membership through the view model, reporting progress in loading and any failure message
 * in loadError, then stays suspended, so the call ends only when its scope is cancelled.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation

suspend fun loadMembershipState(
    viewModel: BaizeViewModel,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
) {
    loading.value = true
    // Clears an earlier error so a retry does not keep showing it.
    loadError.value = null
    try {
        viewModel.loadMembership()
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a load error.
        throw exception
    } catch (exception: Exception) {
        loadError.value = exception.message ?: "暂时无法读取会员，请重试"
    } finally {
        loading.value = false
    }
    // Suspend until the surrounding scope is cancelled.
    awaitCancellation()
}
