package com.garnonex.baize.ui.screens

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.ApiException
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend private fun loadCatalog(
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice?,
    pageState: androidx.compose.runtime.MutableState<ThemePageState>,
    firmwareState: androidx.compose.runtime.MutableState<String?>,
    currentThemeState: androidx.compose.runtime.MutableState<EyeTheme?>,
    pendingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingThemeIdState: androidx.compose.runtime.MutableState<String?>,
    pendingCategoryIdState: androidx.compose.runtime.MutableState<String?>,
    pendingRequestKeyState: androidx.compose.runtime.MutableState<String?>,
    selectedCategoryIdState: androidx.compose.runtime.MutableState<String?>,
    catalogState: androidx.compose.runtime.MutableState<EyeThemeCatalog?>,
    operatingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
): EyeThemeCatalog? {
    val expectedUserId = model.state.value.user?.id
    val expectedMembershipScope = model.api.captureMembershipScope()
    // A newer load invalidates this one, even for the same user.
    val generationSnapshot = generation.next()
    fun isCurrent(): Boolean = generation.isLatest(generationSnapshot)
    pageState.value = ThemePageState.LOADING
    return try {
        // A failed device refresh falls back to the known firmware version.
        val fetchedFirmware = try {
            model.api.device(deviceId).firmwareVersion
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            null
        }
        // Precedence: freshly fetched version, then the passed device, then the previously shown
        // version.
        val firmwareVersion = fetchedFirmware ?: device?.firmwareVersion ?: firmwareState.value
        if (!isCurrent()) return null
        firmwareState.value = firmwareVersion
        val initial = model.api.eyeThemeCatalog(deviceId, expectedMembershipScope)
        val loaded = if (initial.themes.isNotEmpty()) {
            initial
        } else {
            // An empty first result is retried once after one second; a second empty result is
            // kept and shows the EMPTY page.
            delay(1_000)
            if (!isCurrent()) return null
            model.api.eyeThemeCatalog(deviceId, expectedMembershipScope)
        }
        // Each await creates an interleaving point, so every state write must remain the latest catalog's write too.
        if (!isCurrent()) return null
        val active = currentThemeState.value
        val activeTargetKey = active?.let { eyeThemeTargetKey(it) }
        // Matching is skipped, and the active theme cleared, unless the firmware supports eye
        // themes.
        val activeMetadata = activeTargetKey?.takeIf { isEyeThemeFirmwareReady(firmwareVersion) }
        currentThemeState.value =
            activeMetadata?.let { key ->
                loaded.themes.firstOrNull {
                    // The active theme survives only as a compatible, not-yet-installed entry of
                    // the new catalog with the same target key; otherwise it becomes null.
                    eyeThemeTargetKey(it) == key && it.compatible && !it.installed
                }
            }
        // A theme that was active but dropped out of the catalog cancels its pending request too.
        if (activeTargetKey != null && currentThemeState.value == null) {
            pendingState.value = false
            clearPendingRequest(
                pendingThemeIdState,
                pendingCategoryIdState,
                pendingRequestKeyState,
            )
        }
        // A selected category missing from the new catalog is reset to null.
        val selectedCategory = selectedCategoryIdState.value?.takeIf { categoryId ->
            loaded.categories.any { it.id == categoryId }
        }
        selectedCategoryIdState.value = selectedCategory
        if (loaded.deviceId != deviceId) return null
        val finalState = model.state.value
        // The user and membership scope were captured before the first suspension, so a switch
        // during the load leaves the catalog unpublished.
        if (finalState.user?.id != expectedUserId || model.api.captureMembershipScope() != expectedMembershipScope) return null
        // Mark the loaded themes as seen for the account and scope this load started with.
        model.markThemesSeen(loaded, expectedUserId, expectedMembershipScope)
        catalogState.value = loaded
        operatingState.value = false
        val nextPageState = if (loaded.themes.isEmpty()) ThemePageState.EMPTY else ThemePageState.NORMAL
        pageState.value = nextPageState
        errorState.value = null
        loaded
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A stale load's failure leaves the state to the newer load.
        if (!isCurrent()) return null
        val isLegacyCatalogMiss = exception is ApiException && exception.statusCode == 404
        if (isLegacyCatalogMiss) {
            // A service without the eye theme catalog keeps the page usable instead of showing an error.
            operatingState.value = true
            pageState.value = ThemePageState.NORMAL
            errorState.value = "当前服务暂未提供眼睛主题目录，请稍后重试"
        } else {
            pageState.value = ThemePageState.ERROR
            errorState.value = exception.message ?: "眼睛主题加载失败"
        }
        null
    }
}
