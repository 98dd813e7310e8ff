/*
 * Offers two suspend entry points that both delegate to loadAndResumeCatalog with the same
 * arguments in the same order. Every page state holder is passed through as a reference, so
 * whatever the delegate writes is visible to the screen that owns them. Both must be called from a
 * coroutine.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog

/**
 * Accepts a nullable device and returns whatever loadAndResumeCatalog returns. What happens with a
 * null device is decided by the delegate, not here.
 */
internal suspend fun loadCatalogAndResume(
    viewModel: BaizeViewModel,
    catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    id: String,
    currentDevice: BaizeDevice?,
    pageState: MutableState<ThemePageState>,
    deviceFirmwareVersion: MutableState<String?>,
    selectedTheme: MutableState<EyeTheme?>,
    confirmApply: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingRequestTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    categoryId: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) = loadAndResumeCatalog(
    viewModel,
    catalogLoadGeneration,
    id,
    currentDevice,
    pageState,
    deviceFirmwareVersion,
    selectedTheme,
    confirmApply,
    pendingRequestId,
    pendingRequestTargetKey,
    pendingOperationId,
    categoryId,
    catalog,
    legacyFallback,
    statusMessage,
)

// 重新加载眼睛主题清单并恢复进行中的操作
internal suspend fun loadEyeThemeCatalog(
    viewModel: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    id: String,
    device: BaizeDevice,
    pageState: MutableState<ThemePageState>,
    deviceFirmwareVersion: MutableState<String?>,
    selectedTheme: MutableState<EyeTheme?>,
    confirmApply: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingRequestTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    categoryId: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) {
    // Unlike loadCatalogAndResume, this requires a non-null device and discards the delegate's
    // result, returning Unit. Keep the argument order matched to the delegate, since several
    // same-typed holders sit side by side.
    loadAndResumeCatalog(
        viewModel, generation, id, device, pageState, deviceFirmwareVersion, selectedTheme, confirmApply,
        pendingRequestId, pendingRequestTargetKey, pendingOperationId, categoryId, catalog, legacyFallback,
        statusMessage,
    )
}
