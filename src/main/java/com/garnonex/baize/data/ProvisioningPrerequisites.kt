package com.garnonex.baize.data

data class ProvisioningPrerequisites(
    val bluetooth: ProvisioningAvailability = ProvisioningAvailability.CHECKING,
    val permission: ProvisioningAvailability = ProvisioningAvailability.CHECKING,
    val wifi: ProvisioningAvailability = ProvisioningAvailability.CHECKING,
    val location: ProvisioningAvailability? = null,
) {
    /**
     * Must stay consistent with firstUnreadyCheck: true exactly when that returns null for the
     * same wifiConfirmed.
     */
    fun canProceed(wifiConfirmed: Boolean): Boolean = permission == ProvisioningAvailability.ENABLED &&
        bluetooth == ProvisioningAvailability.ENABLED &&
        (wifi == ProvisioningAvailability.ENABLED || wifi == ProvisioningAvailability.UNKNOWN && wifiConfirmed) &&
        (location == null || location == ProvisioningAvailability.ENABLED)

    /**
     * Branch order sets priority: Wi-Fi first, then permission, Bluetooth, then location, so only
     * the earliest problem is shown.
     */
    val guidance: String
        get() = when {
            wifi == ProvisioningAvailability.DISABLED -> "请先打开手机 Wi-Fi，再配置家庭网络。"
            wifi == ProvisioningAvailability.UNKNOWN -> "系统无法确认 Wi-Fi 开关，请在系统设置确认已开启。"
            wifi != ProvisioningAvailability.ENABLED -> "正在检查 Wi-Fi 状态，请稍候。"
            bluetooth == ProvisioningAvailability.UNSUPPORTED -> "当前设备不支持蓝牙配网。"
            permission == ProvisioningAvailability.UNKNOWN -> "暂时无法确认设备连接权限，请检查系统设置。"
            permission == ProvisioningAvailability.PERMISSION_REQUIRED -> "请允许设备连接权限，再搜索幼灵。"
            // Permission still CHECKING, or Bluetooth still CHECKING once permission is settled,
            // shows a waiting message.
            permission != ProvisioningAvailability.ENABLED ||
                bluetooth == ProvisioningAvailability.CHECKING -> "正在检查设备连接条件，请稍候。"
            bluetooth == ProvisioningAvailability.DISABLED -> "请先打开蓝牙，再搜索幼灵。"
            bluetooth != ProvisioningAvailability.ENABLED -> "暂时无法确认蓝牙状态，请检查系统设置。"
            location == ProvisioningAvailability.DISABLED -> "请开启系统定位，以便这台手机发现附近的蓝牙设备。"
            location != null && location != ProvisioningAvailability.ENABLED -> "暂时无法确认系统定位开关，请检查系统设置。"
            else -> "连接条件已就绪，可搜索附近幼灵。"
        }
}
