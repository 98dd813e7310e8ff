/*
 * Next permission step, as chosen by provisioningPermissionAction.
 */
package com.garnonex.baize.data

enum class ProvisioningPermissionAction {
    NONE,
    FIRST_REQUEST,
    REQUEST_WITH_RATIONALE,
    APPLICATION_SETTINGS,
}
