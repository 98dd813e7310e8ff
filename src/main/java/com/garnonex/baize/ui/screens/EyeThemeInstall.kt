/*
 * Sends an eye-theme install request for id and moves the page's shared state to SUCCESS,
 * UNCONFIRMED or FAILED, or hands off to pollInstall. When the response says installed, it reloads
 * the catalog and reports success only if isConfirmedThemeResponse agrees with that catalog.
 * Otherwise it polls when shouldPollEyeTheme says so, or fails with the server's message. Every
 * outcome is written into the MutableState holders passed in. Pending ids are cleared on confirmed
 * success and on failure, and stay set while the result is unconfirmed.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal suspend fun runEyeThemeInstall(
    viewModel: BaizeViewModel,
    id: String,
    theme: EyeTheme,
    requestId: String,
    pendingOperationId: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    statusMessage: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    selectedTheme: MutableState<EyeTheme?>,
    pendingRequestId: MutableState<String?>,
    pendingRequestTargetKey: MutableState<String?>,
    legacyFallback: MutableState<Boolean>,
    petName: String,
) {
    try {
        val response = viewModel.api.installEyeTheme(
            id,
            theme.id,
            theme.assetsVersion,
            requestId,
        )
        val operation = response.operation
        // Set before branching so the id is kept for the unconfirmed and polling paths; it becomes
        // null when the response has no operation.
        pendingOperationId.value = operation?.normalizedOperationId
        when {
            response.installed -> {
                val loadedCatalog = viewModel.api.eyeThemeCatalog(id)
                // The reloaded catalog is published even when the confirmation check below fails.
                catalog.value = loadedCatalog
                if (
                    isConfirmedThemeResponse(
                        installed = response.installed,
                        responseStatus = response.status,
                        operation = operation,
                        target = theme,
                        catalog = loadedCatalog,
                    )
                ) {
                    selectedTheme.value = null
                    clearPendingRequest(pendingRequestId, pendingRequestTargetKey, pendingOperationId)
                    pageState.value = ThemePageState.SUCCESS
                    statusMessage.value = "已使用：${theme.name}"
                } else {
                    pageState.value = ThemePageState.UNCONFIRMED
                    statusMessage.value = "更新结果尚未确认，请稍后刷新"
                }
            }
            shouldPollEyeTheme(response) -> {
                // With no operation there is nothing to poll, so the function returns without
                // changing page state, and pendingOperationId is already null.
                val pollingOperation = response.operation ?: return
                pollInstall(
                    viewModel,
                    id,
                    catalog,
                    legacyFallback,
                    pageState,
                    statusMessage,
                    selectedTheme,
                    pendingRequestId,
                    pendingRequestTargetKey,
                    pendingOperationId,
                    operationId = pollingOperation.normalizedOperationId,
                    target = EyeThemeOperationTarget(theme.id, theme.assetsVersion, theme.name),
                )
            }
            else -> {
                clearPendingRequest(pendingRequestId, pendingRequestTargetKey, pendingOperationId)
                pageState.value = ThemePageState.FAILED
                // A blank server message falls back to an offline notice that uses petName.
                statusMessage.value = response.message.ifBlank {
                    "${petName}当前不在线，请联网后重试"
                }
            }
        }
    } catch (throwable: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into an UNCONFIRMED state by the
        // catch below.
        throw throwable
    } catch (_: Exception) {
        // Any other error is reported as unconfirmed rather than failed, since the request may
        // already have reached the server; pending ids are left as they were.
        pageState.value = ThemePageState.UNCONFIRMED
        statusMessage.value = "更新结果尚未确认，请稍后刷新"
    }
}
