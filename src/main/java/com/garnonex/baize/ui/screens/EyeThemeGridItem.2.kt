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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Grid item showing the catalog load error together with a retry button. */
internal class EyeThemeGridItem(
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
    private val categoryId: MutableState<String>,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
) {
    /**
     * The operator lets the grid's item block call an instance like a function, passing in its
     * LazyGridItemScope.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
    ) {
        GlassPanel(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Reading statusMessage here means the text recomposes whenever the message
                // changes. When it is null, the fixed fallback text is shown instead.
                val warning = statusMessage.value
                Text(
                    text = warning ?: "加载失败",
                    color = materialThemeColorError,
                )
                // Caching the lambda keeps the same instance across recompositions until one of
                // these keys changes, and then a new one is built.
                val onClick: () -> Unit = remember(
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
                        // Launching in scope lets the click return at once. The retry work is
                        // cancelled along with scope.
                        scope.launch {
                            // The state holders are passed themselves, not their values, so the
                            // retry can write its results back into the page state.
                            eyeThemeRetry(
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
                }
                // The fixed 48.dp height keeps the button a full-size touch target.
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) {
                    EyeThemeRetryLabel()
                }
            }
        }
    }
}
