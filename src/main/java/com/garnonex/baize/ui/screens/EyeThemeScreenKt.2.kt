package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.EyeAssetsUpdateState
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Polls the eye theme catalog once a second until the install of the requested theme is
// confirmed, fails or is superseded, and updates the screen state after each poll.
private suspend fun pollInstall(
    model: BaizeViewModel,
    themeId: String,
    catalogState: MutableState<EyeThemeCatalog>,
    installingState: MutableState<Boolean>,
    stateState: MutableState<ThemePageState>,
    messageState: MutableState<String>,
    themeState: MutableState<EyeTheme?>,
    pendingThemeState: MutableState<String>,
    pendingOperationState: MutableState<String>,
    pendingMessageState: MutableState<String>,
    operationId: String,
    target: EyeThemeOperationTarget,
) {
    // The first poll runs at once and later ones wait one second, so the loop gives up after about
    // three minutes.
    repeat(180) { attempt ->
        if (attempt > 0) delay(1_000)
        val catalog = try {
            model.api.eyeThemeCatalog(themeId)
        } catch (cancellation: CancellationException) {
            // Rethrow cancellation before the generic catch swallows it, so leaving the screen
            // stops the loop instead of it polling on.
            throw cancellation
        } catch (_: Exception) {
            // A failed fetch skips only this attempt, but it still uses up one of the 180.
            return@repeat
        }
        setCatalog(catalogState, catalog)
        setInstalling(installingState, false)
        val operation = catalog.operation
        val currentId = operation?.normalizedOperationId
        // A different operation ID means a newer request replaced this one. A missing operation
        // keeps polling.
        if (operation != null && currentId != operationId) {
            setPageState(stateState, ThemePageState.UNCONFIRMED)
            setMessage(messageState, "更新操作已被替换，请刷新后重试")
            return
        }
        if (operation?.normalizedOperationId == operationId && !isEyeThemeOperationTargetMatch(operation, target)) {
            setPageState(stateState, ThemePageState.UNCONFIRMED)
            setMessage(messageState, "更新目标已变化，请刷新后重试")
            return
        }
        if (operation?.normalizedOperationId == operationId && isConfirmedThemeSuccess(operation, target, catalog)) {
            setTheme(themeState, null)
            clearPendingRequest(pendingThemeState, pendingOperationState, pendingMessageState)
            setPageState(stateState, ThemePageState.SUCCESS)
            setMessage(messageState, "已使用：${target.displayName}")
            return
        }
        if (operation?.normalizedOperationId == operationId && operation.isFailure) {
            clearPendingRequest(pendingThemeState, pendingOperationState, pendingMessageState)
            setPageState(stateState, ThemePageState.FAILED)
            setMessage(messageState, operation.errorReason ?: "眼睛主题更新失败")
            return
        }
        if (operation?.normalizedOperationId == operationId && operation.status.equals("no_update", ignoreCase = true)) {
            clearPendingRequest(pendingThemeState, pendingOperationState, pendingMessageState)
            setPageState(stateState, ThemePageState.UNCONFIRMED)
            setMessage(messageState, "设备未安装所选主题，请刷新后重试")
            return
        }
        // Any other state keeps the current message.
        val next = when (operation?.updateState) {
            EyeAssetsUpdateState.CHECKING -> "正在检查主题"
            EyeAssetsUpdateState.DOWNLOADING -> "正在下载、校验并等待设备重启"
            else -> currentMessage(messageState)
        }
        setMessage(messageState, next)
    }
    // This is reached only when no attempt reached success, failure, replacement or no_update.
    setPageState(stateState, ThemePageState.UNCONFIRMED)
    setMessage(messageState, "更新结果尚未确认，请稍后刷新")
}
