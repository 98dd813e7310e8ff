/*
 * Server reply to a provisioning status check; the device and message may be absent.
 */
package com.garnonex.baize.data

data class ProvisioningStatusResponse(
    val status: String,
    val device: BaizeDevice? = null,
    val message: String? = null
) {
    /**
     * Parsed from the raw status string on every access, not stored.
     */
    val bindingStatus: ProvisioningBindingStatus
        get() = ProvisioningBindingStatus.fromWire(status)
}
