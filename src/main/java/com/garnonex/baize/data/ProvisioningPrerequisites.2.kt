package com.garnonex.baize.data

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Reads each BluFi prerequisite once; every platform lookup that throws maps to UNKNOWN instead of
 * failing the whole snapshot.
 */
fun readProvisioningPrerequisites(context: Context): ProvisioningPrerequisites {
    val permissions = requiredBluFiPermissions()
    val permissionsEnabled = permissions.all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    // Without the permissions the adapter state is not queried, so Bluetooth stays UNKNOWN rather
    // than guessing.
    val bluetoothAvailability = if (!permissionsEnabled) {
        ProvisioningAvailability.UNKNOWN
    } else {
        runCatching {
            val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
            val adapter = bluetoothManager?.adapter
            when {
                // A missing adapter means the device has no Bluetooth, so UNSUPPORTED rather than
                // UNKNOWN.
                adapter == null -> ProvisioningAvailability.UNSUPPORTED
                adapter.isEnabled -> ProvisioningAvailability.ENABLED
                else -> ProvisioningAvailability.DISABLED
            }
        }.getOrDefault(ProvisioningAvailability.UNKNOWN)
    }
    val wifiAvailability = runCatching {
        // WifiManager is fetched from the application context, not the passed context.
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
        when (wifiManager?.wifiState) {
            WifiManager.WIFI_STATE_ENABLED -> ProvisioningAvailability.ENABLED
            WifiManager.WIFI_STATE_DISABLED -> ProvisioningAvailability.DISABLED
            // Both transitional states map to CHECKING, so callers can re-read instead of treating
            // Wi-Fi as off.
            WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_ENABLING -> ProvisioningAvailability.CHECKING
            else -> ProvisioningAvailability.UNKNOWN
        }
    }.getOrDefault(ProvisioningAvailability.UNKNOWN)

    // Null here means the location switch does not matter on this SDK level, which differs from
    // UNKNOWN.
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

    return ProvisioningPrerequisites(
        bluetoothAvailability = bluetoothAvailability,
        bluetoothPermissionAvailability = if (permissionsEnabled) {
            ProvisioningAvailability.ENABLED
        } else {
            // Any single ungranted permission marks the whole group as PERMISSION_REQUIRED.
            ProvisioningAvailability.PERMISSION_REQUIRED
        },
        wifiAvailability = wifiAvailability,
        locationAvailability = locationAvailability
    )
}
