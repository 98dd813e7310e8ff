/*
 * Suspends on the view model's API to fetch the provisioning status for the given identity and
 * returns the response unchanged.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeProvisioningIdentity
import com.garnonex.baize.data.ProvisioningStatusResponse

internal suspend fun checkServiceStatus(
    viewModel: BaizeViewModel,
    identity: BaizeProvisioningIdentity,
): ProvisioningStatusResponse {
    return viewModel.api.provisioningStatus(identity)
}
