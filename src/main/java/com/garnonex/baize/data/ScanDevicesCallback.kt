/*
 * Filters BLE scan results down to BluFi advertisements and merges them into a caller-owned map
 * keyed by device address. This callback completes the result deferred only when the scan fails.
 */
package com.garnonex.baize.data

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import blufi.espressif.params.BlufiParameter
import kotlinx.coroutines.CompletableDeferred

internal class ScanDevicesCallback(
    private val found: LinkedHashMap<String, BlufiDiscoveredDevice>,
    private val result: CompletableDeferred<List<BlufiDiscoveredDevice>>
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
        val record = scanResult.scanRecord
        // A missing record or UUID list gives an empty list.
        val discoveredIdentifiers = record?.serviceUuids?.map(ParcelUuid::getUuid).orEmpty()
        // Falls back to the device's own name; runCatching absorbs any exception from that lookup,
        // which leaves the name empty.
        val deviceName = record?.deviceName.orEmpty().ifBlank {
            runCatching { scanResult.device.name }.getOrNull().orEmpty()
        }
        if (!BlufiProvisioningContract.isBluFiAdvertisement(discoveredIdentifiers, deviceName)) return

        val discovered = BlufiDiscoveredDevice(
            device = scanResult.device,
            name = deviceName.ifBlank { "幼灵设备" },
            address = scanResult.device.address,
            rssi = scanResult.rssi,
            advertisesBluFiService = BlufiParameter.UUID_SERVICE in discoveredIdentifiers
        )
        // Replace an earlier entry when the signal is stronger or the service UUID is advertised.
        val current = found[discovered.address]
        // For example, an entry at -60 is kept against a new -70 result without the service UUID,
        // but a -70 result with the UUID replaces it.
        if (current == null || discovered.rssi > current.rssi || discovered.advertisesBluFiService) {
            found[discovered.address] = discovered
        }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        // onScanResult ignores callbackType, so passing 0 is harmless.
        results.forEach { onScanResult(0, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        // This has no effect if the timeout already completed the result.
        result.completeExceptionally(
            BlufiProvisioningSession.BlufiProvisioningException(
                BlufiFailureKind.PROTOCOL,
                "蓝牙扫描失败，请重试",
                errorCode
            )
        )
    }
}
