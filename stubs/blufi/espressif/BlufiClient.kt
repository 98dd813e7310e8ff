// Stand-in for the BluFi (Bluetooth Wi-Fi provisioning) client library, which no registry serves.
// Only the members the app calls. No device is reachable through it: connect() reports an error to
// the app's BlufiCallback, as the real client does when the device can't be reached.
package blufi.espressif

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse

class BlufiClient(private val context: Context, private val device: BluetoothDevice) {
    private var debugLog = false
    private var gattWriteTimeout = 0L
    private var gattCallback: BluetoothGattCallback? = null
    private var callback: BlufiCallback? = null
    private var connected = false

    fun printDebugLog(enabled: Boolean) { debugLog = enabled }

    fun setGattWriteTimeout(timeout: Long) { gattWriteTimeout = timeout }

    fun setGattCallback(callback: BluetoothGattCallback) { gattCallback = callback }

    fun setBlufiCallback(callback: BlufiCallback) { this.callback = callback }

    fun connect() {
        connected = false
        callback?.onError(this, CODE_GATT_UNREACHABLE)
    }

    fun negotiateSecurity() = failIfClosed()

    fun postCustomData(data: ByteArray) = failIfClosed()

    fun requestDeviceWifiScan() = failIfClosed()

    fun configure(params: BlufiConfigureParams) = failIfClosed()

    fun close() {
        connected = false
        callback = null
        gattCallback = null
    }

    private fun failIfClosed() {
        if (!connected) callback?.onError(this, CODE_GATT_UNREACHABLE)
    }

    companion object {
        const val CODE_GATT_UNREACHABLE = -1000
    }
}

abstract class BlufiCallback {
    open fun onGattPrepared(client: BlufiClient, status: Int, gatt: BluetoothGatt) {}
    open fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {}
    open fun onDeviceScanResult(client: BlufiClient, status: Int, results: List<BlufiScanResult>) {}
    open fun onPostConfigureParams(client: BlufiClient, status: Int) {}
    open fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse?) {}
    open fun onError(client: BlufiClient, errCode: Int) {}
    open fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray) {}
}
