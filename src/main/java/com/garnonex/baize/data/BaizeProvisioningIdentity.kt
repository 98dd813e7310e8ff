/*
 * Non-null provisioning identity; both flags default to false when omitted.
 */
package com.garnonex.baize.data

data class BaizeProvisioningIdentity(
    val sourceDeviceId: String,
    val clientId: String,
    val autoBind: Boolean = false,
    val wifiConnected: Boolean = false
)
