/*
 * Names each provisioning stage: device scanning, negotiation, Wi-Fi selection, submission and
 * final outcome.
 */
package com.garnonex.baize.data

enum class BlufiProvisioningState {
    IDLE,
    PERMISSION_REQUIRED,
    SCANNING_DEVICE,
    DEVICE_LIST,
    CONNECTING_DEVICE,
    NEGOTIATING,
    SCANNING_WIFI,
    WIFI_LIST,
    SUBMITTING,
    CONNECTING_WIFI,
    SUCCESS,
    FAILED,
}
