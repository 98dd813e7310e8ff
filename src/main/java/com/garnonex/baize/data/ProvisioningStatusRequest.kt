/*
 * Request body naming the source device and the client for a provisioning status check.
 */
package com.garnonex.baize.data

data class ProvisioningStatusRequest(
    val sourceDeviceId: String,
    val clientId: String
)
