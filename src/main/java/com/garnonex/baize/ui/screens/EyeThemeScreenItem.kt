/*
 * Shows the grid item used when no eye-theme catalog is loaded, offering a button that reloads it.
 * The class keeps references to the screen's shared MutableState holders and hands all of them to
 * loadAndResumeCatalog, so a reload writes its results into the same state the rest of the screen
 * reads. The reload runs as a coroutine in the supplied scope, started from the button's click
 * callback.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is a reference that the screen also holds, so this item does not own the state.
 * Writes made by a reload become visible to any composable that reads the same holders.
 */
private class EyeThemeEmptyCatalogState(
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice?,
    private val pendingRequestId: MutableState<String?>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val pageState: MutableState<ThemePageState>,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val confirmApply: MutableState<Boolean>,
    private val categoryId: MutableState<String?>,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
) {
    /**
     * Declared as an operator, so an instance can be called like a composable function, for
     * example emptyState(this) inside a grid item block.
     */
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        GlassPanel(Modifier.fillMaxWidth()) {
            // The click lambda is kept across recompositions and rebuilt only when one of these
            // keys changes. The holders missing from the key list are still read through this
            // instance's fields.
            val onRetry = remember(
                scope,
                viewModel,
                catalogLoadGeneration,
                id,
                currentDevice,
                pendingRequestId,
                pendingRequestTargetKey,
                pendingOperationId,
            ) {
                {
                    // The suspend loader runs in a coroutine rather than in the click handler.
                    // Nothing here stops a second tap from starting another load while one is
                    // still running.
                    scope.launch {
                        loadAndResumeCatalog(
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
                    }
                    // Ends the lambda with Unit so its type is () -> Unit rather than returning
                    // the Job from launch, which matches OutlinedButton's onClick.
                    Unit
                }
            }
            Column(Modifier, Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "暂未加载到眼睛主题",
                    color = secondaryMuted,
                )
                Text(
                    text = "设备刚重连或主题更新完成后，可以重新获取主题列表。",
                    color = secondaryMuted,
                    fontSize = BaizeUi.supporting,
                )
                // The full-width, 48dp-high button is the only control in this item that starts a
                // reload.
                OutlinedButton(onRetry, Modifier.fillMaxWidth().height(48.dp)) {
                    Text("重新获取随机主题")
                }
            }
        }
    }
}
