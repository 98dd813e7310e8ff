/*
 * Holds one scanned Bluetooth device, with a short label built from the last four hex digits of
 * its address.
 */
package com.garnonex.baize.data

import android.bluetooth.BluetoothDevice

import java.util.Locale

data class BlufiDiscoveredDevice(
    val device: BluetoothDevice,
    val name: String,
    val address: String,
    val rssi: Int,
    val advertisesBluFiService: Boolean
) {
    /**
     * Colons are removed before taking the last four characters, so "aa:bb:cc:dd:ee:ff" gives "尾号
     * EEFF".
     */
    val identityLabel: String
        get() = "尾号 ${address.replace(":", "").takeLast(4).uppercase(Locale.ROOT)}"
}
