/*
 * Turns a click on one theme cell into a selection. EyeThemeItemAction captures that cell's theme,
 * the firmware flag and the page's shared state. Its invoke forwards everything to
 * runEyeThemeItemAction, which builds a SelectEyeThemeAction from part of those values and runs it
 * at once. Nothing is launched on the scope along this path, so the selection happens
 * synchronously on the click.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.EyeTheme
import kotlinx.coroutines.CoroutineScope

/**
 * A fresh instance is built for each card every time the grid content is built, so it always
 * carries that card's own theme.
 */
internal class EyeThemeItemAction(
    private val firmwareReady: Boolean,
    private val theme: EyeTheme,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val scope: CoroutineScope,
    private val pageState: MutableState<ThemePageState>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val confirmApply: MutableState<Boolean>,
    private val pendingRequestId: MutableState<String?>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val viewModel: BaizeViewModel,
    private val id: String,
    private val categoryId: MutableState<String?>,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val petName: String
) : Function0<Unit> {
    override fun invoke(): Unit {
      // The argument order matches runEyeThemeItemAction exactly. Several parameters share a type,
      // such as pendingRequestId, pendingRequestTargetKey and pendingOperationId, so a swap would
      // compile and quietly mix them up.
      runEyeThemeItemAction(
        firmwareReady,
        theme,
        catalogLoadGeneration,
        scope,
        pageState,
        selectedTheme,
        confirmApply,
        pendingRequestId,
        pendingRequestTargetKey,
        pendingOperationId,
        statusMessage,
        viewModel,
        id,
        categoryId,
        deviceFirmwareVersion,
        petName
      )
    }
}

// A theme cell's click selects the theme, as SelectEyeThemeAction does; applying it is the apply
// button's job.
internal fun runEyeThemeItemAction(
    firmwareReady: Boolean,
    theme: EyeTheme,
    catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    scope: CoroutineScope,
    pageState: MutableState<ThemePageState>,
    selectedTheme: MutableState<EyeTheme?>,
    confirmApply: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingRequestTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    viewModel: BaizeViewModel,
    id: String,
    categoryId: MutableState<String?>,
    deviceFirmwareVersion: MutableState<String?>,
    petName: String,
) = SelectEyeThemeAction(
    theme, firmwareReady, pageState, pendingRequestTargetKey, pendingRequestId, pendingOperationId, selectedTheme,
)()
