/*
 * Immutable view of provisioning progress, from discovered devices to scanned networks and errors;
 * every field has a default, so no-argument construction gives an idle, empty snapshot.
 */
package com.garnonex.baize.data

data class BlufiProvisioningSnapshot(
    val state: BlufiProvisioningState = BlufiProvisioningState.IDLE,
    val devices: List<BlufiDiscoveredDevice> = emptyList(),
    val selectedDevice: BlufiDiscoveredDevice? = null,
    val identity: BaizeProvisioningIdentity? = null,
    val transportConnected: Boolean = false,
    val networks: List<BlufiWiFiNetwork> = emptyList(),
    val selectedSsid: String = "",
    val message: String? = null,
    val error: BlufiProvisioningError? = null,
)
