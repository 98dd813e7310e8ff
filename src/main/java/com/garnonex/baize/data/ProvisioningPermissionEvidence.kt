/*
 * Per-permission facts that provisioningPermissionAction uses to pick the next step.
 */
package com.garnonex.baize.data

data class ProvisioningPermissionEvidence(
    val granted: Boolean,
    val requestedBefore: Boolean,
    val showRationale: Boolean,
)
