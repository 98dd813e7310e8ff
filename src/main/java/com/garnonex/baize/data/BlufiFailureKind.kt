/*
 * Categories of provisioning failure, carried by BlufiProvisioningError together with a message.
 */
package com.garnonex.baize.data

enum class BlufiFailureKind {
    PERMISSION_REQUIRED,
    BLUETOOTH_UNAVAILABLE,
    DEVICE_NOT_FOUND,
    TIMEOUT,
    CANCELLED,
    PROTOCOL,
    WIFI_REJECTED,
    UNKNOWN
}
