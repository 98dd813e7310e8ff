/*
 * Bundles the inputs for one theme-screen retry (a coroutine scope, the view model, a catalog load
 * generation, an id, the current device and a set of Compose MutableState holders) into a
 * zero-argument callable. Calling it forwards all of them unchanged to eyeThemeScreenRetry.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0<Unit> lets an instance stand in wherever a () -> Unit callback is
 * expected. The states are held by reference, so any writes made during the retry reach every
 * holder of the same states.
 */
internal class EyeThemeRetryAction(
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice?,
    private val pendingRequestId: MutableState<String?>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val pageState: MutableState<ThemePageState>,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val confirmApply: MutableState<Boolean>,
    private val categoryId: MutableState<String?>,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * id and currentDevice are fixed at construction, while each MutableState yields whatever
     * value it holds when the retry runs.
     */
    override fun invoke() {
        // Arguments are positional, and several share the type MutableState<String?>. Swapping any
        // of them would still compile, so this order must track eyeThemeScreenRetry's parameter
        // list.
        eyeThemeScreenRetry(
            scope,
            viewModel,
            catalogLoadGeneration,
            id,
            currentDevice,
            pendingRequestId,
            pendingRequestTargetKey,
            pendingOperationId,
            statusMessage,
            pageState,
            deviceFirmwareVersion,
            selectedTheme,
            confirmApply,
            categoryId,
            catalog,
            legacyFallback,
        )
    }
}
