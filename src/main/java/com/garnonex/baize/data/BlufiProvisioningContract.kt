/*
 * Fixed rules for the BluFi flow: spotting BluFi devices in scan results, showing each
 * provisioning state as a Chinese label, and deciding when the Wi-Fi step may run.
 */
package com.garnonex.baize.data

import blufi.espressif.params.BlufiParameter

import java.util.UUID

object BlufiProvisioningContract {
    val serviceUuid: UUID = BlufiParameter.UUID_SERVICE

    /**
     * Matches on the advertised service UUID or on a case-insensitive "blufi" in the name; null
     * UUIDs with a null name give false.
     */
    fun isBluFiAdvertisement(serviceUuids: Collection<UUID>?, deviceName: String?): Boolean =
        serviceUuids?.any { it == serviceUuid } == true || deviceName.orEmpty().contains("blufi", ignoreCase = true)

    /**
     * The when is exhaustive, so a new state fails to compile until it has a label.
     */
    fun stateLabel(state: BlufiProvisioningState): String = when (state) {
        BlufiProvisioningState.IDLE -> "准备配网"
        BlufiProvisioningState.PERMISSION_REQUIRED -> "需要附近设备权限"
        BlufiProvisioningState.SCANNING_DEVICE -> "正在搜索幼灵设备"
        BlufiProvisioningState.DEVICE_LIST -> "请选择幼灵设备"
        BlufiProvisioningState.CONNECTING_DEVICE -> "正在连接幼灵设备"
        BlufiProvisioningState.NEGOTIATING -> "正在建立安全连接"
        BlufiProvisioningState.SCANNING_WIFI -> "正在扫描家庭 Wi-Fi"
        BlufiProvisioningState.WIFI_LIST -> "请选择家庭 Wi-Fi"
        BlufiProvisioningState.SUBMITTING -> "正在提交 Wi-Fi 信息"
        BlufiProvisioningState.CONNECTING_WIFI -> "幼灵正在连接 Wi-Fi"
        BlufiProvisioningState.SUCCESS -> "Wi-Fi 配网成功"
        BlufiProvisioningState.FAILED -> "配网失败"
    }

    /**
     * Wi-Fi may be chosen from the list, or retried after a failure, only while the identity is
     * known and the Bluetooth link is still up.
     */
    fun canUseWifiStage(snapshot: BlufiProvisioningSnapshot): Boolean =
        snapshot.identity != null &&
            snapshot.transportConnected &&
            snapshot.state in setOf(BlufiProvisioningState.WIFI_LIST, BlufiProvisioningState.FAILED)
}
