// Stand-in for the BluFi (Bluetooth Wi-Fi provisioning) client library, which no registry serves: only the
// members the app calls, with one simulated companion device behind them (SimulatedBaizeDevice below).
//
// How the simulated device reaches the backend stand-in: both run in one JVM, and BaizeBackend.start() sets
// BaizeBackend.current to its BackendState. The device is the DeviceRecord SimulatedBaizeDevice.registryId of
// that state's DeviceRegistry: it reports that record's source_device_id, client_id and activation code, and
// when it joins Wi-Fi it marks the record online (that is its registering with the server). The Wi-Fi networks
// the device can see, with their passwords, are SimulatedBaizeDevice.networks; a wrong password fails to
// connect (station status 1). With no backend started, or for any other Bluetooth device, connect() reports an
// error, as the real client does when the device can't be reached. The device answers at once, on the
// caller's thread.
//
// Android's own Bluetooth LE scan finds the device through SimulatedBaizeDevice.scanResult(adapter), a scan
// result with the BluFi service and a name; under Robolectric a test hands it to ShadowBluetoothLeScanner.
package blufi.espressif

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse
import com.garnonex.baize.backend.BackendState
import com.garnonex.baize.backend.BaizeBackend
import com.garnonex.baize.backend.DeviceRecord
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant

/** The companion device in provisioning mode, as it advertises itself and answers over BluFi. */
object SimulatedBaizeDevice {
    const val ADDRESS = "24:6F:28:5A:D4:E5"
    const val NAME = "BLUFI_ZIJIU"
    const val RSSI = -52

    /** The DeviceRegistry record this device is (devices.json: offline until it joins Wi-Fi). */
    var registryId = "dev_zijiu_02"

    /** The Wi-Fi networks the device sees: SSID to its password and signal. */
    val networks = linkedMapOf(
        "Baize-Home" to ("baize-home-2024" to -45),
        "Neighbour-2.4G" to ("n3ighbour-only" to -78),
    )

    /** A scan result as Android's LE scanner reports the advertising device: flags, name and the BluFi service. */
    fun scanResult(adapter: BluetoothAdapter): ScanResult {
        val name = NAME.toByteArray(Charsets.UTF_8)
        // 0xFFFF little-endian: the 16-bit form of BlufiParameter.UUID_SERVICE.
        val service = byteArrayOf(0xFF.toByte(), 0xFF.toByte())
        val advertisement = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf(3, 0x03) + service
        return ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(advertisement), RSSI, SystemClock.elapsedRealtimeNanos())
    }

    internal fun backend(): BackendState? = BaizeBackend.current

    internal fun record(state: BackendState): DeviceRecord? = state.devices.byId(registryId)
}

class BlufiClient(private val context: Context, private val device: BluetoothDevice) {
    private var debugLog = false
    private var gattWriteTimeout = 0L
    private var gattCallback: BluetoothGattCallback? = null
    private var callback: BlufiCallback? = null
    private var gatt: BluetoothGatt? = null
    private var connected = false
    private val gson = Gson()

    /**
     * Only stored here and never read, while the library uses this switch to turn its debug
     * logging on.
     */
    fun printDebugLog(enabled: Boolean) { debugLog = enabled }

    /**
     * Only stored here and never read, while the library uses it as the timeout for its GATT
     * writes.
     */
    fun setGattWriteTimeout(timeout: Long) { gattWriteTimeout = timeout }

    fun setGattCallback(callback: BluetoothGattCallback) { gattCallback = callback }

    fun setBlufiCallback(callback: BlufiCallback) { this.callback = callback }

    fun connect() {
        if (device.address != SimulatedBaizeDevice.ADDRESS || SimulatedBaizeDevice.backend() == null) {
            connected = false
            callback?.onError(this, CODE_GATT_UNREACHABLE)
            return
        }
        val opened = device.connectGatt(context, false, gattCallback ?: object : BluetoothGattCallback() {})
        gatt = opened
        connected = true
        callback?.onGattPrepared(this, BluetoothGatt.GATT_SUCCESS, opened)
    }

    /**
     * Reports success at once without any key exchange, where the library negotiates an encryption
     * key with the device.
     */
    fun negotiateSecurity() = whenConnected { callback?.onNegotiateSecurityResult(this, BluetoothGatt.GATT_SUCCESS) }

    /** Answers the app's custom requests: baize.identity and baize.bind-ticket. */
    fun postCustomData(data: ByteArray) = whenConnected {
        val request = runCatching { gson.fromJson(data.toString(Charsets.UTF_8), JsonObject::class.java) }.getOrNull()
        val state = SimulatedBaizeDevice.backend()
        val record = state?.let(SimulatedBaizeDevice::record)
        val reply: Map<String, Any?>? = if (state == null || record == null) null else synchronized(state) {
            when (request?.get("type")?.asString) {
                "baize.identity" -> linkedMapOf(
                    "type" to "baize.identity", "version" to 1,
                    "device_id" to record.sourceDeviceId, "client_id" to record.clientId,
                    "auto_bind" to true, "wifi_connected" to record.online,
                )
                // The device hands out its activation code once it has registered (joined Wi-Fi).
                "baize.bind-ticket" -> linkedMapOf(
                    "type" to "baize.bind-ticket", "version" to 1,
                    "device_id" to record.sourceDeviceId, "client_id" to record.clientId,
                    "status" to if (record.online) "ready" else "waiting",
                ).apply { if (record.online) put("code", record.activationCode) }
                else -> null
            }
        }
        if (reply == null) {
            callback?.onReceiveCustomData(this, CODE_INVALID_DATA, ByteArray(0))
        } else {
            callback?.onReceiveCustomData(this, BluetoothGatt.GATT_SUCCESS, gson.toJson(reply).toByteArray(Charsets.UTF_8))
        }
    }

    fun requestDeviceWifiScan() = whenConnected {
        val results = SimulatedBaizeDevice.networks.map { (ssid, network) -> BlufiScanResult(ssid, network.second) }
        callback?.onDeviceScanResult(this, BluetoothGatt.GATT_SUCCESS, results)
    }

    /** Joins the network; the right password brings the device online in the registry, a wrong one fails. */
    fun configure(params: BlufiConfigureParams) = whenConnected {
        callback?.onPostConfigureParams(this, BluetoothGatt.GATT_SUCCESS)
        val ssid = params.staSSIDBytes?.toString(Charsets.UTF_8).orEmpty()
        val joined = SimulatedBaizeDevice.networks[ssid]?.first == params.staPassword
        val state = SimulatedBaizeDevice.backend()
        val record = state?.let(SimulatedBaizeDevice::record)
        if (joined && state != null && record != null) {
            synchronized(state) {
                record.online = true
                record.lastOnlineAt = Instant.now()
                record.wifiSsid = ssid
            }
            record.changed()
        }
        callback?.onDeviceStatusResponse(this, BluetoothGatt.GATT_SUCCESS, BlufiStatusResponse(if (joined) STA_CONNECTED else STA_FAILED))
    }

    fun close() {
        connected = false
        callback = null
        gattCallback = null
        gatt?.close()
        gatt = null
    }

    private fun whenConnected(action: () -> Unit) {
        if (connected) action() else callback?.onError(this, CODE_GATT_UNREACHABLE)
    }

    companion object {
        const val CODE_GATT_UNREACHABLE = -1000
        const val CODE_INVALID_DATA = -3000
        private const val STA_CONNECTED = 0
        private const val STA_FAILED = 1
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
