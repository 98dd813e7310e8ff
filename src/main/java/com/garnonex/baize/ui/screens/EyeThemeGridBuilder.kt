package com.garnonex.baize.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import kotlinx.coroutines.CoroutineScope

/**
 * Packs everything the theme grid needs into a single LazyGridScope function object.
 * firmwareReady, id, currentDevice and petName are fixed when the builder is made, while the
 * MutableState holders stay live.
 */
internal class EyeThemeGridBuilder(
    private val themes: List<EyeTheme>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val firmwareReady: Boolean,
    private val categoryIds: List<String>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val confirmApply: MutableState<Boolean>,
    private val pendingRequestId: MutableState<String?>,
    private val categoryId: MutableState<String>,
    private val deviceFirmwareVersion: MutableState<String>,
    private val pendingOperationId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice?,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val pageState: MutableState<ThemePageState>,
    private val onAction: Function0<Unit>,
    private val notice: MutableState<String?>,
    private val petName: String
) : Function1<LazyGridScope, Unit> {
    /**
     * The argument order must match buildEyeThemeGrid exactly. pendingRequestTargetKey,
     * pendingRequestId and pendingOperationId are all MutableState<String?>, so swapping two of
     * them would still compile. gridScope comes last.
     */
    override fun invoke(gridScope: LazyGridScope): Unit {
      buildEyeThemeGrid(
        themes,
        selectedTheme,
        firmwareReady,
        categoryIds,
        pendingRequestTargetKey,
        confirmApply,
        pendingRequestId,
        categoryId,
        deviceFirmwareVersion,
        pendingOperationId,
        scope,
        viewModel,
        catalogLoadGeneration,
        id,
        currentDevice,
        catalog,
        legacyFallback,
        statusMessage,
        pageState,
        onAction,
        notice,
        petName,
        gridScope
      )
    }
}
