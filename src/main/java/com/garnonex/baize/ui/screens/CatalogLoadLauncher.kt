/*
 * Wraps a catalog load request in a no-argument callback. The constructor captures the coroutine
 * scope, view model, load generation, device and every page state holder, and invoke passes them
 * unchanged to launchCatalogLoadIfNeeded. The states are MutableState holders, not snapshots, so
 * the launch can read and write the page's current values when invoked.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0 lets an instance be passed anywhere a () -> Unit callback is expected.
 */
internal class CatalogLoadLauncher(
    private val scope: CoroutineScope,
    private val pageState: MutableState<ThemePageState>,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice?,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val confirmApply: MutableState<Boolean>,
    private val pendingRequestId: MutableState<String?>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val categoryId: MutableState<String?>,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>
) : Function0<Unit> {
    override fun invoke(): Unit {
      // The argument order must follow launchCatalogLoadIfNeeded's parameter list, because several
      // holders share a type. Swapping pendingRequestId and pendingRequestTargetKey would still
      // compile.
      launchCatalogLoadIfNeeded(
        scope,
        pageState,
        viewModel,
        catalogLoadGeneration,
        id,
        currentDevice,
        deviceFirmwareVersion,
        selectedTheme,
        confirmApply,
        pendingRequestId,
        pendingRequestTargetKey,
        pendingOperationId,
        categoryId,
        catalog,
        legacyFallback,
        statusMessage
      )
    }
}
