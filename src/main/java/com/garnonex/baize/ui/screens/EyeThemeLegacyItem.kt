/*
 * Renders the legacy theme fallback in a lazy grid cell and wires its two actions. Retry launches
 * loadAndResumeCatalog in the given scope and passes the shared MutableState holders so it can
 * update page, catalog and pending-request state. Check calls viewModel.api.upgradeEyeAssets(id)
 * and writes the result into statusMessage, with legacyCheckInProgress acting as a guard flag.
 * Both lambdas are remembered and handed, with onBack, to LegacyThemeFallback.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Grid item that shows the legacy theme fallback with retry and asset-check actions.
internal class EyeThemeLegacyItem(
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val catalogLoadGeneration: EyeThemeCatalogLoadGeneration,
    private val id: String,
    private val currentDevice: BaizeDevice,
    private val pendingRequestId: MutableState<String?>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val onBack: () -> Unit,
    private val statusMessage: MutableState<String?>,
    private val legacyCheckInProgress: MutableState<Boolean>,
    private val pageState: MutableState<ThemePageState>,
    private val deviceFirmwareVersion: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
    private val confirmApply: MutableState<Boolean>,
    private val categoryId: MutableState<String?>,
    private val catalog: MutableState<EyeThemeCatalog?>,
    private val legacyFallback: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Reading both values during composition makes this item recompose whenever the status
        // text or the checking flag changes.
        val statusText = statusMessage.value
        val legacyChecking = legacyCheckInProgress.value
        // The lambda is rebuilt only when a listed key changes; state read through .value inside
        // it is fetched when it runs, so it sees current contents.
        val onRetry = remember<() -> Unit>(scope, viewModel, catalogLoadGeneration, id, currentDevice, pendingRequestId, pendingRequestTargetKey, pendingOperationId) {
            {
                scope.launch {
                    loadAndResumeCatalog(viewModel, catalogLoadGeneration, id, currentDevice, pageState, deviceFirmwareVersion, selectedTheme, confirmApply, pendingRequestId, pendingRequestTargetKey, pendingOperationId, categoryId, catalog, legacyFallback, statusMessage)
                }
            }
        }
        val onCheck = remember<() -> Unit>(scope, viewModel, id) {
            {
                // The flag is set before launching, so a second tap made before the first check
                // ends is ignored.
                if (!legacyCheckInProgress.value) {
                    legacyCheckInProgress.value = true
                    scope.launch {
                        try {
                            val response = viewModel.api.upgradeEyeAssets(id)
                            statusMessage.value = response.userMessage
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Exceptions without a message fall back to a fixed user-facing text.
                            statusMessage.value = error.message ?: "动画资源检查失败，请稍后重试"
                        } finally {
                            // Clearing here covers success, failure and cancellation, so the check
                            // action is never left locked.
                            legacyCheckInProgress.value = false
                        }
                    }
                }
            }
        }

        LegacyThemeFallback(statusText, legacyChecking, onRetry, onCheck, onBack)
    }
}
