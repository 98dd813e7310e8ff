/*
 * Makes the same provisioningStatus call as checkServiceStatus, returning the
 * ProvisioningStatusResponse for the given provisioning identity.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeProvisioningIdentity
import com.garnonex.baize.data.ProvisioningStatusResponse

internal suspend fun fetchProvisioningStatus(
    viewModel: BaizeViewModel,
    identity: BaizeProvisioningIdentity,
): ProvisioningStatusResponse {
    return viewModel.api.provisioningStatus(identity)
}
