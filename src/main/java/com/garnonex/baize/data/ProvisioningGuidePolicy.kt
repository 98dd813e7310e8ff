/*
 * Decision helpers for provisioning: choosing how to ask for missing permissions, finding the
 * first unready prerequisite in Wi-Fi, permission, Bluetooth, location order, rechecking
 * conditions around a suspending step, and deciding by SDK level whether the location switch
 * counts.
 */
package com.garnonex.baize.data

import android.os.Build

fun provisioningPermissionAction(evidence: List<ProvisioningPermissionEvidence>): ProvisioningPermissionAction {
    val missing = evidence.filterNot { it.granted }
    return when {
        missing.isEmpty() -> ProvisioningPermissionAction.NONE
        // Checked before the rationale case: a missing permission that was requested before but
        // shows no rationale sends the user to application settings.
        missing.any { it.requestedBefore && !it.showRationale } -> ProvisioningPermissionAction.APPLICATION_SETTINGS
        missing.any { it.showRationale } -> ProvisioningPermissionAction.REQUEST_WITH_RATIONALE
        else -> ProvisioningPermissionAction.FIRST_REQUEST
    }
}

fun ProvisioningPrerequisites.firstUnreadyCheck(
    wifiConfirmed: Boolean,
): ProvisioningCheck? = when {
    // UNKNOWN Wi-Fi passes only once the user has confirmed it, the same rule canProceed uses.
    wifi != ProvisioningAvailability.ENABLED &&
        !(wifi == ProvisioningAvailability.UNKNOWN && wifiConfirmed) -> ProvisioningCheck.WIFI
    permission != ProvisioningAvailability.ENABLED -> ProvisioningCheck.PERMISSION
    bluetooth != ProvisioningAvailability.ENABLED -> ProvisioningCheck.BLUETOOTH
    location != null && location != ProvisioningAvailability.ENABLED -> ProvisioningCheck.LOCATION
    else -> null
}

// Checks the prerequisites both before and after the suspending operation.
suspend fun <T> provisioningAfterAwait(
    canProceed: () -> Boolean,
    operation: suspend () -> T,
): T {
    check(canProceed()) { "配网条件已变化，请重新检查后再继续。" }
    val result = operation()
    // If conditions changed while suspended, an IllegalStateException is thrown and the result is
    // not returned.
    check(canProceed()) { "配网条件已变化，请重新检查后再继续。" }
    return result
}

/**
 * True for API 30 (R) and below.
 */
fun requiresProvisioningLocationSwitch(sdk: Int): Boolean {
    return sdk <= Build.VERSION_CODES.R
}
