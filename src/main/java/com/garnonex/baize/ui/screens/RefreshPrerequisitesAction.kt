/*
 * Builds a no-argument callback that calls refreshPrerequisites each time it runs. The callback
 * uses the environment, context, preferences and state holders captured when it was built.
 */
package com.garnonex.baize.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.garnonex.baize.data.ProvisioningPermissionAction
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

/**
 * The suppression allows the capitalized function name. Building the lambda runs nothing. Because
 * it keeps the MutableState objects themselves, each call works with their values at that moment.
 */
@Suppress("FunctionName")
internal fun RefreshPrerequisitesAction(
    guideEnvironment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    actualPrerequisites: MutableState<ProvisioningPrerequisites>,
    permissionHistory: SharedPreferences,
    permissionAction: MutableState<ProvisioningPermissionAction?>,
): () -> Unit = {
    refreshPrerequisites(
        guideEnvironment = guideEnvironment,
        context = context,
        wifiConfirmed = wifiConfirmed,
        actualPrerequisites = actualPrerequisites,
        permissionHistory = permissionHistory,
        permissionAction = permissionAction,
    )
}
