/*
 * Reads the provisioning prerequisites from Android system services into an immutable snapshot,
 * then turns it into a go/no-go gate and a single user-facing hint. readProvisioningPrerequisites
 * checks the required permissions, the Bluetooth adapter, the Wi-Fi state and, on older SDKs, the
 * location switch, mapping each to a ProvisioningAvailability. An exception from a Bluetooth,
 * Wi-Fi or location query becomes UNKNOWN for that item. canProceed gates the flow, and guidance
 * reports the earliest blocking condition. A snapshot does not follow later system changes, so it
 * has to be read again.
 */
package com.garnonex.baize.data

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

data class ProvisioningPrerequisites(
    val bluetooth: ProvisioningAvailability = ProvisioningAvailability.CHECKING,
    val permission: ProvisioningAvailability = ProvisioningAvailability.CHECKING,
    val wifi: ProvisioningAvailability = ProvisioningAvailability.CHECKING,
    val location: ProvisioningAvailability? = null,
) {
    /**
     * Every item must be ENABLED, except that UNKNOWN Wi-Fi passes once the user confirms it and a
     * null location passes; for example, Wi-Fi UNKNOWN with wifiConfirmed false blocks.
     */
    fun canProceed(wifiConfirmed: Boolean): Boolean = permission == ProvisioningAvailability.ENABLED &&
        bluetooth == ProvisioningAvailability.ENABLED &&
        (wifi == ProvisioningAvailability.ENABLED || wifi == ProvisioningAvailability.UNKNOWN && wifiConfirmed) &&
        (location == null || location == ProvisioningAvailability.ENABLED)

    /**
     * Branch order picks the single message: Wi-Fi problems come first, then unsupported
     * Bluetooth, then permission, then Bluetooth and location, so Wi-Fi DISABLED with Bluetooth
     * DISABLED yields the Wi-Fi message.
     */
    val guidance: String
        get() = when {
            wifi == ProvisioningAvailability.DISABLED -> "请先打开手机 Wi-Fi，再配置家庭网络。"
            wifi == ProvisioningAvailability.UNKNOWN -> "系统无法确认 Wi-Fi 开关，请在系统设置确认已开启。"
            wifi != ProvisioningAvailability.ENABLED -> "正在检查 Wi-Fi 状态，请稍候。"
            bluetooth == ProvisioningAvailability.UNSUPPORTED -> "当前设备不支持蓝牙配网。"
            permission == ProvisioningAvailability.UNKNOWN -> "暂时无法确认设备连接权限，请检查系统设置。"
            permission == ProvisioningAvailability.PERMISSION_REQUIRED -> "请允许设备连接权限，再搜索幼灵。"
            // Covers any remaining non-ENABLED permission, such as CHECKING, and a Bluetooth state
            // that is still CHECKING.
            permission != ProvisioningAvailability.ENABLED ||
                bluetooth == ProvisioningAvailability.CHECKING -> "正在检查设备连接条件，请稍候。"
            bluetooth == ProvisioningAvailability.DISABLED -> "请先打开蓝牙，再搜索幼灵。"
            bluetooth != ProvisioningAvailability.ENABLED -> "暂时无法确认蓝牙状态，请检查系统设置。"
            location == ProvisioningAvailability.DISABLED -> "请开启系统定位，以便这台手机发现附近的蓝牙设备。"
            location != null && location != ProvisioningAvailability.ENABLED -> "暂时无法确认系统定位开关，请检查系统设置。"
            else -> "连接条件已就绪，可搜索附近幼灵。"
        }
}

fun readProvisioningPrerequisites(context: Context): ProvisioningPrerequisites {
    val permissions = requiredBluFiPermissions()
    val permissionsEnabled = permissions.all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    // Without the permissions the adapter is not queried and Bluetooth is reported UNKNOWN; a null
    // manager or adapter means UNSUPPORTED.
    val bluetoothAvailability = if (!permissionsEnabled) {
        ProvisioningAvailability.UNKNOWN
    } else {
        runCatching {
            val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
            val adapter = bluetoothManager?.adapter
            when {
                adapter == null -> ProvisioningAvailability.UNSUPPORTED
                adapter.isEnabled -> ProvisioningAvailability.ENABLED
                else -> ProvisioningAvailability.DISABLED
            }
        }.getOrDefault(ProvisioningAvailability.UNKNOWN)
    }
    val wifiAvailability = runCatching {
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
        // A null manager makes this null and so UNKNOWN; the enabling and disabling transitions
        // are shown as CHECKING.
        when (wifiManager?.wifiState) {
            WifiManager.WIFI_STATE_ENABLED -> ProvisioningAvailability.ENABLED
            WifiManager.WIFI_STATE_DISABLED -> ProvisioningAvailability.DISABLED
            WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_ENABLING -> ProvisioningAvailability.CHECKING
            else -> ProvisioningAvailability.UNKNOWN
        }
    }.getOrDefault(ProvisioningAvailability.UNKNOWN)

    // Location is read only on SDK 30 and below; otherwise it stays null, which canProceed and
    // guidance treat as not required.
    val locationAvailability = if (requiresProvisioningLocationSwitch(Build.VERSION.SDK_INT)) {
        runCatching {
            val locationManager = context.getSystemService(LocationManager::class.java)
            when {
                locationManager == null -> ProvisioningAvailability.UNKNOWN
                LocationManagerCompat.isLocationEnabled(locationManager) -> ProvisioningAvailability.ENABLED
                else -> ProvisioningAvailability.DISABLED
            }
        }.getOrDefault(ProvisioningAvailability.UNKNOWN)
    } else {
        null
    }

    // Permission is ENABLED or PERMISSION_REQUIRED, never CHECKING or UNKNOWN, since the
    // permission check runs outside runCatching.
    return ProvisioningPrerequisites(
        bluetooth = bluetoothAvailability,
        permission = if (permissionsEnabled) {
            ProvisioningAvailability.ENABLED
        } else {
            ProvisioningAvailability.PERMISSION_REQUIRED
        },
        wifi = wifiAvailability,
        location = locationAvailability
    )
}
