@file:JvmName("EyeThemeScreenKt")

package com.garnonex.baize.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Shown when the operation the device records no longer matches the pending operation id and
 * target key.
 */
private const val EyeThemeOperationReplacedMessage = "更新操作已被替换，请刷新后重试"
/**
 * Shown when the confirm dialog closes but the button is disabled, the theme is incompatible, or
 * it is already installed.
 */
private const val EyeThemeStateChangedMessage = "当前状态已变化，请重新选择主题"

// Loads the catalog, then resumes or reports the operation the device still records.
internal suspend fun loadAndResumeCatalog(
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice,
    pageState: MutableState<ThemePageState>,
    selectedThemeName: MutableState<String?>,
    installedTheme: MutableState<EyeTheme?>,
    operationRestorable: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    catalogError: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    installBlocked: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // A null result means the load did not produce a catalog, so there is nothing to resume.
    val catalogValue = loadCatalog(
        model, generation, deviceId, device, pageState, selectedThemeName,
        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
        catalogError, catalog, installBlocked, message
    ) ?: return
    // A null recovery means the device records no operation to resume or report.
    val recovery = recoverEyeThemeOperation(catalogValue) ?: return
    // A mismatch leaves the pending ids untouched and only marks the page unconfirmed, so
    // installation stays unavailable.
    if (!isEyeThemeOperationRestorable(
            catalogValue.operation,
            pendingOperationId.value,
            pendingTargetKey.value
        )
    ) {
        pageState.value = ThemePageState.UNCONFIRMED
        message.value = EyeThemeOperationReplacedMessage
        return
    }
    when (recovery.action) {
        EyeThemeRecoveryAction.POLL -> {
            val target = recovery.target ?: return
            val operation = recovery.operationId ?: return
            // A blank id is stored as null, but pollInstall still receives the untrimmed value.
            pendingOperationId.value = operation.trim().ifBlank { null }
            // The grid compares this with eyeThemeTargetKey(theme) to mark the installing card, so
            // both must produce the same format. For example, theme "a" with version 3 gives
            // "a|3".
            pendingTargetKey.value = "${target.themeId}|${target.assetsVersion}"
            // Stays null when the catalog no longer lists that exact version.
            installedTheme.value = catalogValue.themes.firstOrNull { it.id == target.themeId && it.assetsVersion == target.assetsVersion }
            pageState.value = ThemePageState.INSTALLING
            message.value = "正在恢复眼睛主题更新"
            pollInstall(model, deviceId, catalog, installBlocked, pageState, message, installedTheme, pendingRequestId, pendingTargetKey, pendingOperationId, operation, target)
        }
        EyeThemeRecoveryAction.SUCCESS -> {
            // Only success clears the installed theme; failure keeps it.
            installedTheme.value = null
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            pageState.value = ThemePageState.SUCCESS
            message.value = recovery.message
        }
        EyeThemeRecoveryAction.FAILED -> {
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            pageState.value = ThemePageState.FAILED
            message.value = recovery.message
        }
        // Pending ids are kept, so the header still reports installation as unavailable.
        EyeThemeRecoveryAction.UNCONFIRMED -> {
            pageState.value = ThemePageState.UNCONFIRMED
            message.value = recovery.message
        }
    }
}

private fun launchCatalogLoadIfNeeded(
    scope: CoroutineScope,
    pageState: MutableState<ThemePageState>,
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice,
    selectedThemeName: MutableState<String?>,
    installedTheme: MutableState<EyeTheme?>,
    operationRestorable: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    catalogError: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    installBlocked: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // Loads only from EMPTY or ERROR, so a load or install already in progress is not restarted.
    if (pageState.value == ThemePageState.EMPTY || pageState.value == ThemePageState.ERROR) {
        scope.launch {
            loadAndResumeCatalog(
                model, generation, deviceId, device, pageState, selectedThemeName,
                installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                catalogError, catalog, installBlocked, message
            )
        }
    }
}

private fun LazyGridScope.buildLibraryGrid(
    themes: List<EyeTheme>,
    installedTheme: MutableState<EyeTheme?>,
    installEnabled: Boolean,
    installedThemes: List<EyeTheme>,
    operationRestorable: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice,
    selectedThemeName: MutableState<String?>,
    catalogError: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    installBlocked: MutableState<Boolean>,
    onBack: () -> Unit,
    showInstalledMenu: MutableState<Boolean>,
    deviceName: String
) {
    // Installation is offered only when no request, operation or target is pending.
    item(span = { GridItemSpan(maxLineSpan) }) {
        EyeThemeLibraryHeader(
            pageState = pageState.value,
            message = message.value,
            installationAvailable = installEnabled && operationRestorable.value && pendingRequestId.value.isNullOrBlank() &&
                pendingOperationId.value.isNullOrBlank() && pendingTargetKey.value.isNullOrBlank(),
            installedTheme = installedTheme.value,
            installedThemes = installedThemes
        )
    }
    when {
        // Loading, error and empty states take precedence over installBlocked, and the grid shows
        // only when none of them apply.
        pageState.value == ThemePageState.LOADING -> item(span = { GridItemSpan(maxLineSpan) }) { ThemeGridPlaceholder(ThemePageState.LOADING) }
        pageState.value == ThemePageState.ERROR -> item(span = { GridItemSpan(maxLineSpan) }) {
            ThemeLibraryError(catalogError.value ?: "眼睛主题加载失败", "重试") {
                scope.launch {
                    loadAndResumeCatalog(
                        model, generation, deviceId, device, pageState, selectedThemeName,
                        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                        catalogError, catalog, installBlocked, message
                    )
                }
            }
        }
        pageState.value == ThemePageState.EMPTY -> item(span = { GridItemSpan(maxLineSpan) }) {
            ThemeLibraryError("暂无可更换的眼睛主题", "刷新") {
                scope.launch {
                    loadAndResumeCatalog(
                        model, generation, deviceId, device, pageState, selectedThemeName,
                        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                        catalogError, catalog, installBlocked, message
                    )
                }
            }
        }
        // Retry here reloads the catalog, which resumes or reports whatever operation the device
        // records.
        installBlocked.value -> item(span = { GridItemSpan(maxLineSpan) }) {
            ThemeInstallProgress(
                themeName = installedTheme.value?.name ?: "眼睛主题",
                onBack = onBack,
                onViewInstalled = { showInstalledMenu.value = true }
            ) {
                scope.launch {
                    loadAndResumeCatalog(
                        model, generation, deviceId, device, pageState, selectedThemeName,
                        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                        catalogError, catalog, installBlocked, message
                    )
                }
            }
        }
        else -> {
            // Keys must be unique across themes, because the grid rejects duplicate keys.
            items(themes, key = { eyeThemeTargetKey(it) }) { theme ->
                ThemeCard(
                    theme = theme,
                    installEnabled = installEnabled && operationRestorable.value,
                    installing = pageState.value == ThemePageState.INSTALLING && pendingTargetKey.value == eyeThemeTargetKey(theme),
                    pendingRequestId = pendingRequestId.value,
                    message = message,
                    model = model
                )
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryFooter(
                    installEnabled = installEnabled,
                    selectedThemeName = selectedThemeName.value,
                    pageState = pageState.value,
                    message = message.value,
                    catalog = catalog.value,
                    deviceName = deviceName
                )
            }
        }
    }
}

private fun confirmInstall(
    installButtonEnabled: Boolean,
    theme: EyeTheme,
    generation: EyeThemeCatalogLoadGeneration,
    scope: CoroutineScope,
    showInstallConfirm: MutableState<Boolean>,
    installedTheme: MutableState<EyeTheme?>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    message: MutableState<String?>,
    model: BaizeViewModel,
    deviceId: String,
    catalog: MutableState<EyeThemeCatalog?>,
    installBlocked: MutableState<Boolean>,
    deviceName: String
) {
    // The dialog is closed first so it also closes when the re-check below fails.
    showInstallConfirm.value = false
    // State may have changed while the dialog was open, so these conditions are checked again
    // here.
    if (!installButtonEnabled || !theme.compatible || theme.installed) {
        installedTheme.value = null
        clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
        pageState.value = ThemePageState.NORMAL
        message.value = EyeThemeStateChangedMessage
        return
    }
    // Invalidated before any pending fields change and before the install starts.
    generation.invalidate()
    pageState.value = ThemePageState.INSTALLING
    message.value = "正在提交主题更新"
    val targetKey = eyeThemeTargetKey(theme)
    // Resubmitting the same target keeps the pending request id.
    val requestId = resolveEyeThemeRequestId(
        currentTargetKey = pendingTargetKey.value,
        currentRequestId = pendingRequestId.value,
        targetKey = targetKey,
        newRequestId = UUID.randomUUID().toString()
    )
    // The pending target and request are set before launching, so the grid marks the card as
    // installing at once.
    pendingTargetKey.value = targetKey
    pendingRequestId.value = requestId
    scope.launch {
        installAction(
            model, deviceId, theme, requestId, pendingOperationId, pageState, message, catalog,
            installedTheme, pendingRequestId, pendingTargetKey, installBlocked, deviceName
        )
    }
}
