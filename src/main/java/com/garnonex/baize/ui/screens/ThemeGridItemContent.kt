/*
 * Renders one cell of a lazy grid of eye themes. For the theme at index it works out whether the
 * theme is selected and whether an install is running, and builds or reuses a ThemeCardAction
 * click handler. It passes these to ThemeCard, with ThemeCardContent as the inner content. It
 * follows the composable lambda calling contract directly: it records which inputs changed in
 * dirty bits and skips the whole body when the composer says nothing needs to run.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.EyeTheme

internal class ThemeGridItemContent(
    private val items: List<EyeTheme>,
    private val firmwareReady: Boolean,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingRequestId: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val pageState: MutableState<ThemePageState>,
    private val viewModel: BaizeViewModel,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        bits: Int,
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // If the bits under mask 0x6 are zero, the composer is asked about scope, and 4 (changed)
        // or 0x2 (unchanged) is ORed in; index is handled the same way, with 0x20 or 0x10 under
        // mask 0x30.
        var dirty = bits
        if (bits and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 0x2
        }
        if (bits and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // For example, with bits 0x80 and neither scope nor index changed, dirty is 0x92 and the
        // body may be skipped; if index changed, dirty is 0xA2, masked 0x82, and the body runs.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // Indexes items directly, so index must lie within items.
            val theme = items[index]
            composer.startReplaceGroup(-124254090)
            val currentSelected = readSelectedTheme(selectedTheme)
            // Selection is matched by id, not by object equality.
            val selected = (currentSelected?.id) == theme.id
            val installing = readPageState(pageState) == ThemePageState.INSTALLING
            composer.startReplaceGroup(1658569619)
            // The non-short-circuit or makes each changed call run and store its input on every
            // pass; with || an early true would skip later calls and shift the remembered slots.
            val inputsChanged = composer.changed(theme) or composer.changed(firmwareReady) or
                composer.changed(pendingRequestTargetKey) or
                composer.changed(pendingRequestId) or
                composer.changed(pendingOperationId)
            // Reuse the remembered click handler unless one of its inputs changed.
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on this cell's first
            // composition.
            if (inputsChanged || onClick === Composer.Empty) {
                onClick = ThemeCardAction(
                    theme = theme,
                    firmwareReady = firmwareReady,
                    pageState = pageState,
                    pendingRequestTargetKey = pendingRequestTargetKey,
                    pendingRequestId = pendingRequestId,
                    pendingOperationId = pendingOperationId,
                    selectedTheme = selectedTheme,
                )
                composer.updateRememberedValue(onClick)
            }
            // Group starts and ends must pair in order: this closes the handler group before the
            // outer item group is closed after ThemeCard.
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ThemeCard(
                theme,
                selected,
                installing,
                firmwareReady,
                onClick as () -> Unit,
                rememberComposableLambda(
                    589928416,
                    true,
                    ThemeCardContent(viewModel = viewModel, theme = theme),
                    composer,
                    54,
                ),
                composer,
                0x30000,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When nothing changed, the composer keeps the cell's previous output.
            composer.skipToGroupEnd()
        }
    }
}
