/*
 * Availability states for provisioning prerequisites, each paired with a display label.
 */
package com.garnonex.baize.data

enum class ProvisioningAvailability(val label: String) {
    CHECKING("检查中"),
    ENABLED("已开启"),
    DISABLED("未开启"),
    PERMISSION_REQUIRED("未允许"),
    UNKNOWN("无法确认"),
    UNSUPPORTED("不支持"),
}
