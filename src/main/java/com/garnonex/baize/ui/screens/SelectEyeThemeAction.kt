/*
 * Selects one theme when canSelectEyeTheme allows it, given the installing flag and firmware
 * readiness. A pending request aimed at another theme is cleared first; then the theme becomes
 * selected and the page moves to SELECTED.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.EyeTheme

internal class SelectEyeThemeAction(
    private val theme: EyeTheme,
    private val firmwareReady: Boolean,
    private val pageState: MutableState<ThemePageState>,
    private val pendingRequestTargetKey: MutableState<String?>,
    private val pendingRequestId: MutableState<String?>,
    private val pendingOperationId: MutableState<String?>,
    private val selectedTheme: MutableState<EyeTheme?>,
) : () -> Unit {
    override operator fun invoke() {
        val canSelect = canSelectEyeTheme(
            theme,
            pageState.value == ThemePageState.INSTALLING,
            firmwareReady,
        )
        if (canSelect) {
            val targetKey = eyeThemeTargetKey(theme)
            // A pending request whose target key matches this theme is kept, so choosing the same
            // theme again leaves it in place.
            if (pendingRequestTargetKey.value != targetKey) {
                clearPendingRequest(pendingRequestId, pendingRequestTargetKey, pendingOperationId)
            }
            selectedTheme.value = theme
            pageState.value = ThemePageState.SELECTED
        }
    }
}
