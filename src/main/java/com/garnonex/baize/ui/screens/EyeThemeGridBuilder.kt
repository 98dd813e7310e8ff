/*
 * Fills the lazy grid of the eye theme page. EyeThemeGridBuilder captures the theme list, the
 * shared page state holders, the coroutine scope and callbacks. As a LazyGridScope receiver
 * function, it passes all of them, with the grid scope, to buildEyeThemeGrid. That function adds
 * rows in a fixed order: the header, then either the error row or one card per theme followed by
 * the apply row, and last a notice row when one is set. Each card gets its own EyeThemeItemAction
 * for clicks and EyePreviewSlot for its preview, both built from the same shared state.
 */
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

/**
 * Being Function1<LazyGridScope, Unit>, an instance can be passed directly as a lazy grid's
 * content lambda.
 */
internal class EyeThemeGridBuilder(
    private val themes: List<EyeTheme>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val firmwareReady: Boolean,
    private val categoryIds: List<String>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val confirmApply: MutableState<Boolean>,
    private val pendingRequestId: MutableState<String?>,
    private val categoryId: MutableState<String?>,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice?,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val pageState: MutableState<ThemePageState>,
    private val onAction: Function0<Unit>,
    private val notice: MutableState<String?>,
    private val petName: String
) : Function1<LazyGridScope, Unit> {
    override fun invoke(gridScope: LazyGridScope): Unit {
      // The grid scope goes last, matching buildEyeThemeGrid's parameter order.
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

// The theme grid: the header (current theme, progress, categories), then the load error with its
// retry or the theme cards, the apply button and the notice.
internal fun buildEyeThemeGrid(
    themes: List<EyeTheme>,
    selectedTheme: MutableState<EyeTheme?>,
    firmwareReady: Boolean,
    categoryIds: List<String>,
    pendingRequestTargetKey: MutableState<String?>,
    confirmApply: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    categoryId: MutableState<String?>,
    deviceFirmwareVersion: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    scope: CoroutineScope,
    viewModel: BaizeViewModel,
    catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    id: String,
    currentDevice: BaizeDevice?,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    onAction: () -> Unit,
    notice: MutableState<String?>,
    petName: String,
    gridScope: LazyGridScope,
) = with(gridScope) {
    // GridItemSpan(maxLineSpan) stretches the row across every column, whatever the column count.
    item(span = { GridItemSpan(maxLineSpan) }) {
        // Only categories whose id is in categoryIds are shown, in the catalog's own order. With
        // no catalog loaded, orEmpty gives an empty list.
        EyeThemeGridItem(
            catalog, firmwareReady, catalog.value?.categories.orEmpty().filter { it.id in categoryIds },
            pendingRequestId, pendingRequestTargetKey, pendingOperationId, categoryId, pageState, selectedTheme,
        )
    }
    // In ERROR the theme cards and the apply row are left out, but the header and the notice row
    // are still added.
    if (pageState.value == ThemePageState.ERROR) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // This overload receives the same scope, view model, load generation, device and state
            // holders that the catalog load functions take. It is invoked on the item scope via
            // (this).
            EyeThemeGridItem(
                scope, viewModel, catalogLoadGeneration, id, currentDevice, pendingRequestId, pendingRequestTargetKey,
                pendingOperationId, statusMessage, pageState, deviceFirmwareVersion, selectedTheme, confirmApply,
                categoryId, catalog, legacyFallback,
            )(this)
        }
    } else {
        // Keys come from eyeThemeTargetKey and must be unique within the list, because a lazy grid
        // rejects duplicate keys. A card counts as selected when its id equals selectedTheme's id,
        // and every card gets the same installing flag.
        items(themes, key = { eyeThemeTargetKey(it) }) { theme ->
            ThemeCard(
                theme, selectedTheme.value?.id == theme.id, pageState.value == ThemePageState.INSTALLING, firmwareReady,
                EyeThemeItemAction(
                    firmwareReady, theme, catalogLoadGeneration, scope, pageState, selectedTheme, confirmApply, pendingRequestId,
                    pendingRequestTargetKey, pendingOperationId, statusMessage, viewModel, id, categoryId, deviceFirmwareVersion, petName,
                ),
            ) { EyePreviewSlot(viewModel, theme)(it) }
        }
        // The apply row reads the current status message, page state and selection, and passes
        // onAction through unchanged.
        item(span = { GridItemSpan(maxLineSpan) }) {
            EyeThemeApplyItem(firmwareReady, statusMessage.value, pageState.value, selectedTheme.value, petName, onAction)
        }
    }
    // Added last and only when notice holds text, so it follows either the apply row or the error
    // row.
    notice.value?.let { text -> item(span = { GridItemSpan(maxLineSpan) }) { SpecialPageNotice(text) } }
}
