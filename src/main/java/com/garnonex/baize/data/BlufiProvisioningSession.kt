/*
 * Runs a Wi-Fi provisioning flow over Bluetooth LE with the BluFi client library. It scans for
 * nearby devices, connects and negotiates security, reads a device identity through custom data,
 * asks the device to scan Wi-Fi, submits station credentials and waits for the device to join, and
 * can request a binding ticket over the same link. Every result reaches callers only as an
 * immutable snapshot in a StateFlow. Each suspending step stores a CompletableDeferred in a field,
 * triggers the client, lets the callbacks complete or fail it, and awaits it under a timeout.
 * connectAndNegotiate must succeed before scanWifi, submitWifi or requestBindingTicket can use the
 * client, and release ends the session.
 */
package com.garnonex.baize.data

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.params.BlufiParameter
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One instance holds at most one scan callback and one client at a time, because each start path
 * first stops the earlier scan or closes the earlier client.
 */
class BlufiProvisioningSession(context: Context) {
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * The scope runs on the main dispatcher and uses a SupervisorJob, so a failing child such as
     * the scan timeout job does not cancel its siblings; only release cancels the scope.
     */
    private val internalScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _snapshot = MutableStateFlow(BlufiProvisioningSnapshot())
    val snapshot: StateFlow<BlufiProvisioningSnapshot> = _snapshot.asStateFlow()
    /**
     * Once set, update ignores every later change, so collectors keep the last snapshot published
     * before release.
     */
    private val released = AtomicBoolean(false)

    private val adapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    private var scanCallback: ScanCallback? = null
    private var scanTimeout: Job? = null
    private var blufiClient: BlufiClient? = null
    /**
     * Each deferred is created just before its request and set back to null in a finally block. A
     * callback that arrives when nothing is waiting finds null and is dropped by the ?. calls. The
     * internal ones are read by the await helpers through the session.
     */
    private var preparedResult: CompletableDeferred<Unit>? = null
    internal var securityResult: CompletableDeferred<Unit>? = null
    private var wifiScanResult: CompletableDeferred<List<BlufiWiFiNetwork>>? = null
    internal var configureResult: CompletableDeferred<Unit>? = null
    internal var wifiConnectionResult: CompletableDeferred<Unit>? = null
    internal var identityResult: CompletableDeferred<BaizeProvisioningIdentity>? = null
    private var bindingTicketResult: CompletableDeferred<BaizeBindingTicket>? = null

    /**
     * If the required list is empty, all returns true and the check passes.
     */
    fun bluetoothPermissionGranted(): Boolean = requiredBluFiPermissions().all { permission ->
        androidXPermissionGranted(permission)
    }

    suspend fun scanDevices() {
        if (!bluetoothPermissionGranted()) {
            publishPermissionRequired("需要附近设备权限才能搜索幼灵设备")
            return
        }
        val adapter = this.adapter
        if (adapter == null || !adapter.isEnabled) {
            publishError(BlufiFailureKind.BLUETOOTH_UNAVAILABLE, "请打开蓝牙后重试")
            return
        }
        val scanner = adapter.bluetoothLeScanner ?: run {
            publishError(BlufiFailureKind.BLUETOOTH_UNAVAILABLE, "当前手机不支持 BLE 扫描")
            return
        }

        // Stopping first unregisters any earlier callback and timeout job, so two scans never
        // report into the same snapshot.
        stopScan()
        update {
            it.copy(
                state = BlufiProvisioningState.SCANNING_DEVICE,
                message = "请让幼灵进入 BluFi 配网模式",
                error = null,
            )
        }

        // The map keeps one entry per string key in first-insertion order, so the device list
        // follows the order of discovery.
        val found = LinkedHashMap<String, BlufiDiscoveredDevice>()
        val completion = CompletableDeferred<List<BlufiDiscoveredDevice>>()
        val callback = ScanDevicesCallback(found, completion)
        scanCallback = callback
        try {
            scanner.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            // The completion job runs in the session scope, not the caller's. The outer guard is
            // DEVICE_SCAN_TIMEOUT_MS + 2000 = 12000 ms, two seconds beyond the scan window.
            scanTimeout = internalScope.launch { completeScan(completion, found) }
            val devices = withTimeout(DEVICE_SCAN_TIMEOUT_MS + 2_000) { awaitDevices(completion) }
            if (devices.isEmpty()) {
                publishError(BlufiFailureKind.DEVICE_NOT_FOUND, "没有发现幼灵设备，请确认设备已进入 BluFi 配网模式")
            } else {
                update {
                    it.copy(
                        state = BlufiProvisioningState.DEVICE_LIST,
                        devices = devices,
                        message = "请选择要配网的幼灵",
                        error = null,
                    )
                }
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is itself a CancellationException, so it must be caught
            // before the rethrow clause. Other cancellations, including those from cancel(), are
            // rethrown so they are not published as failures.
            publishError(BlufiFailureKind.TIMEOUT, "搜索幼灵设备超时，请确认设备已进入配网模式")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publishErrorFrom(error)
        } finally {
            // The finally block stops the scan on success, failure and cancellation alike.
            stopScan()
        }
    }

    /**
     * This only records the choice; connecting is done separately by connectAndNegotiate.
     */
    fun selectDevice(device: BlufiDiscoveredDevice) {
        update { it.copy(selectedDevice = device) }
    }

    suspend fun connectAndNegotiate(device: BlufiDiscoveredDevice) {
        if (!bluetoothPermissionGranted()) {
            publishPermissionRequired("需要附近设备权限才能连接幼灵设备")
            return
        }
        val adapter = this.adapter
        if (adapter == null || !adapter.isEnabled) {
            publishError(BlufiFailureKind.BLUETOOTH_UNAVAILABLE, "请打开蓝牙后重试")
            return
        }
        // Closing first drops any earlier link. The reset clears identity, networks and
        // selectedSsid so nothing from a previous device survives.
        closeClient()
        update {
            it.copy(
                state = BlufiProvisioningState.CONNECTING_DEVICE,
                selectedDevice = device,
                identity = null,
                transportConnected = false,
                networks = emptyList(),
                selectedSsid = "",
                message = "正在连接 ${device.name}",
                error = null,
            )
        }

        val client = BlufiClient(appContext, device.device)
        client.printDebugLog(false)
        client.setGattWriteTimeout(10_000)
        client.setGattCallback(gattCallback)
        client.setBlufiCallback(blufiCallback)
        blufiClient = client
        // Both deferreds exist before connect, so an early onGattPrepared or a disconnect has
        // something to complete.
        preparedResult = CompletableDeferred()
        securityResult = CompletableDeferred()
        try {
            client.connect()
            // A disconnect or onError fails preparedResult, and await then throws that
            // BlufiProvisioningException into the generic catch, before the 25 s limit runs out.
            withTimeout(GATT_CONNECT_TIMEOUT_MS) { preparedResult!!.await() }
            update {
                it.copy(
                    state = BlufiProvisioningState.NEGOTIATING,
                    transportConnected = true,
                    message = "正在建立 BluFi 安全连接",
                    error = null,
                )
            }
            client.negotiateSecurity()
            withTimeout(SECURITY_TIMEOUT_MS) { awaitSecurityResult(this@BlufiProvisioningSession) }
            // The identity deferred is created only after negotiation and before the request is
            // posted. onReceiveCustomData routes data to it only while no binding ticket is
            // pending.
            identityResult = CompletableDeferred()
            val identityRequest = "{\"type\":\"baize.identity\",\"version\":1}".toByteArray()
            client.postCustomData(identityRequest)
            val identity = withTimeout(SECURITY_TIMEOUT_MS) { awaitIdentityResult(this@BlufiProvisioningSession) }
            update {
                it.copy(
                    identity = identity,
                    message = "已读取幼灵设备身份",
                    error = null,
                )
            }
            // scanWifi runs inside this try but handles its own failures and lets only
            // cancellation out, so a failed Wi-Fi scan leaves the negotiated client open.
            scanWifi()
        } catch (_: TimeoutCancellationException) {
            publishError(BlufiFailureKind.TIMEOUT, "连接或安全协商超时，请重试")
            // On timeout or error the client is closed, so a half-set-up link is never reused by
            // later steps.
            closeClient()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publishErrorFrom(error)
            closeClient()
        } finally {
            // The fields are cleared on every exit, so late callbacks for these stages are
            // ignored.
            preparedResult = null
            securityResult = null
            identityResult = null
        }
    }

    suspend fun scanWifi() {
        // This needs the client left open by connectAndNegotiate; without it the session fails
        // with PROTOCOL and sends nothing.
        val client = blufiClient ?: run {
            publishError(BlufiFailureKind.PROTOCOL, "请先连接并完成安全协商")
            return
        }
        update {
            it.copy(
                state = BlufiProvisioningState.SCANNING_WIFI,
                message = "正在请求幼灵扫描 Wi-Fi",
                error = null,
            )
        }
        wifiScanResult = CompletableDeferred()
        try {
            client.requestDeviceWifiScan()
            val wifiList = withTimeout(WIFI_SCAN_TIMEOUT_MS) { wifiScanResult!!.await() }
            update {
                // A previous choice survives only if that SSID is still listed. Otherwise the
                // first entry is chosen, which is the strongest because the list is sorted by
                // RSSI. For example, old "Home" absent and list [A -40, B -70] gives A; an empty
                // list gives "".
                val selected = it.selectedSsid.takeIf { ssid -> wifiList.any { wifi -> wifi.ssid == ssid } }
                    ?: wifiList.firstOrNull()?.ssid.orEmpty()
                it.copy(
                    state = BlufiProvisioningState.WIFI_LIST,
                    networks = wifiList,
                    selectedSsid = selected,
                    message = if (wifiList.isEmpty()) "没有扫描到 Wi-Fi，请重试" else "请选择家庭 Wi-Fi",
                    error = null,
                )
            }
        } catch (_: TimeoutCancellationException) {
            publishError(BlufiFailureKind.TIMEOUT, "扫描家庭 Wi-Fi 超时，请重试")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publishErrorFrom(error)
        } finally {
            wifiScanResult = null
        }
    }

    fun selectWifi(ssid: String) {
        update { it.copy(selectedSsid = ssid) }
    }

    suspend fun submitWifi(
        ssid: String,
        password: String,
        bindAccount: Boolean = true,
        preflightCheck: () -> Boolean = { true },
    ) {
        val client = blufiClient ?: run {
            publishError(BlufiFailureKind.PROTOCOL, "请先连接幼灵并扫描 Wi-Fi")
            return
        }
        // Invalid credentials are reported as WIFI_REJECTED without contacting the device, and the
        // snapshot state is left unchanged beyond the failure.
        val credentialError = validateBluFiCredentials(ssid, password)
        if (credentialError != null) {
            val message = when (credentialError) {
                BlufiCredentialError.EMPTY_SSID -> "请选择 Wi-Fi"
                BlufiCredentialError.SSID_TOO_LONG -> "Wi-Fi 名称不能超过 32 个 UTF-8 字节"
                BlufiCredentialError.PASSWORD_TOO_LONG -> "Wi-Fi 密码不能超过 64 个 UTF-8 字节"
            }
            publishError(BlufiFailureKind.WIFI_REJECTED, message)
            return
        }
        update {
            it.copy(
                state = BlufiProvisioningState.SUBMITTING,
                message = "正在安全提交 Wi-Fi 信息",
                error = null,
            )
        }
        // Both deferreds exist before configure is sent, so acknowledgement and status reports
        // arriving quickly are not lost.
        configureResult = CompletableDeferred()
        wifiConnectionResult = CompletableDeferred()
        val params = BlufiConfigureParams().apply {
            opMode = BlufiParameter.OP_MODE_STA
            // Kotlin's toByteArray defaults to UTF-8, the same unit as the 32-byte SSID limit
            // checked above.
            staSSIDBytes = ssid.toByteArray()
            staPassword = password
        }
        try {
            // preflightCheck runs before and again after the possibly slow binding-ticket step. If
            // it returns false, check throws IllegalStateException, which publishErrorFrom reports
            // as UNKNOWN with its generic message, not the check text.
            check(preflightCheck()) { "配网条件已变化，请重新检查后再提交。" }
            val identity = _snapshot.value.identity
            // The ticket is fetched before credentials are sent, and only when binding is wanted
            // and the identity reports autoBind.
            if (bindAccount && identity?.autoBind == true) {
                provisioningAfterAwait(preflightCheck) { requestBindingTicket() }
            }
            check(preflightCheck()) { "配网条件已变化，请重新检查后再提交。" }
            client.configure(params)
            // Two waits follow: up to 15 s for the configure acknowledgement, then up to 25 s for
            // the connection report.
            withTimeout(WIFI_SUBMIT_TIMEOUT_MS) { awaitConfigureResult(this@BlufiProvisioningSession) }
            update {
                it.copy(
                    state = BlufiProvisioningState.CONNECTING_WIFI,
                    message = "Wi-Fi 信息已发送，等待幼灵联网",
                    error = null,
                )
            }
            withTimeout(WIFI_CONNECT_TIMEOUT_MS) { awaitWifiConnectionResult(this@BlufiProvisioningSession) }
            update {
                // For example, bindAccount true with autoBind false picks the activation-code
                // message; bindAccount false picks the service message whatever the identity says.
                val message = when {
                    !bindAccount -> "网络已配置，正在连接服务"
                    it.identity?.autoBind == true -> "Wi-Fi 配网成功，正在绑定账号"
                    else -> "Wi-Fi 配网成功，请输入设备显示或播报的 6 位激活码"
                }
                it.copy(
                    state = BlufiProvisioningState.SUCCESS,
                    message = message,
                    error = null,
                )
            }
            // Keep the link open when the account will be bound over it
            if (!bindAccount || _snapshot.value.identity?.autoBind != true) closeClient()
        } catch (_: TimeoutCancellationException) {
            publishError(BlufiFailureKind.TIMEOUT, "等待幼灵联网超时，请确认密码后重试")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publishErrorFrom(error)
        } finally {
            // Clearing runs on every path but only resets the params object; the caller's password
            // String is immutable and untouched.
            params.staPassword = ""
            configureResult = null
            wifiConnectionResult = null
        }
    }

    /**
     * This needs a live transport and an autoBind identity. The check on bindingTicketResult
     * allows one request at a time. The local result is awaited, so clearing the field in finally
     * does not affect it. Failures and the 10 s timeout propagate to the caller instead of being
     * published.
     */
    suspend fun requestBindingTicket(): BaizeBindingTicket {
        val identity = _snapshot.value.identity
        check(_snapshot.value.transportConnected && identity?.autoBind == true) {
            "蓝牙连接已断开，请重新连接幼灵"
        }
        check(bindingTicketResult == null)
        val result = CompletableDeferred<BaizeBindingTicket>()
        bindingTicketResult = result
        try {
            val request = "{\"type\":\"baize.bind-ticket\",\"version\":1}".toByteArray()
            requireNotNull(blufiClient).postCustomData(request)
            return withTimeout(10_000) { awaitBindingTicket(result) }
        } finally {
            bindingTicketResult = null
        }
    }

    /**
     * Cancelling a deferred makes its await throw CancellationException, which every step
     * rethrows. Those steps therefore publish no FAILED snapshot over the IDLE and CANCELLED one
     * set here.
     */
    fun cancel() {
        stopScan()
        preparedResult?.cancel()
        securityResult?.cancel()
        wifiScanResult?.cancel()
        configureResult?.cancel()
        wifiConnectionResult?.cancel()
        identityResult?.cancel()
        bindingTicketResult?.cancel()
        closeClient()
        update {
            it.copy(
                state = BlufiProvisioningState.IDLE,
                message = "已取消配网",
                error = BlufiProvisioningError(BlufiFailureKind.CANCELLED, "已取消配网"),
            )
        }
    }

    /**
     * compareAndSet makes repeat calls return at once. Cancelling the scope also stops any scan
     * completion job still running.
     */
    fun release() {
        if (!released.compareAndSet(false, true)) return
        stopScan()
        closeClient()
        internalScope.cancel()
    }

    /**
     * The timeout job is cancelled first so it cannot finish a scan being stopped. Errors from
     * stopScan are swallowed and the callback is cleared either way.
     */
    private fun stopScan() {
        scanTimeout?.cancel()
        scanTimeout = null
        val callback = scanCallback ?: return
        runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
        scanCallback = null
    }

    /**
     * A pending binding ticket is cancelled because it can only arrive over this link. Close
     * errors are swallowed so the field is always cleared.
     */
    private fun closeClient() {
        bindingTicketResult?.cancel()
        runCatching { blufiClient?.close() }
        blufiClient = null
        update { it.copy(transportConnected = false) }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status counts as a lost link, even when the new state is not
            // DISCONNECTED.
            if (newState == BluetoothAdapter.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                update { it.copy(transportConnected = false) }
                val error = BlufiProvisioningException(
                    BlufiFailureKind.PROTOCOL,
                    "幼灵设备蓝牙连接已断开，请确认设备仍处于配网模式",
                    status,
                )
                // Every pending deferred fails with the GATT status as its code, so whichever step
                // is waiting ends at once instead of timing out. Deferreds already completed
                // ignore this.
                preparedResult?.completeExceptionally(error)
                securityResult?.completeExceptionally(error)
                identityResult?.completeExceptionally(error)
                bindingTicketResult?.completeExceptionally(error)
                wifiScanResult?.completeExceptionally(error)
                configureResult?.completeExceptionally(error)
                wifiConnectionResult?.completeExceptionally(error)
            }
        }
    }

    private val blufiCallback = object : BlufiCallback() {
        override fun onGattPrepared(client: BlufiClient, status: Int, gatt: BluetoothGatt) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                preparedResult?.complete(Unit)
            } else {
                preparedResult?.completeExceptionally(
                    BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "幼灵设备未提供 BluFi 服务", status),
                )
            }
        }

        override fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                securityResult?.complete(Unit)
            } else {
                securityResult?.completeExceptionally(
                    BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "BluFi 安全协商失败，请重试", status),
                )
            }
        }

        override fun onDeviceScanResult(client: BlufiClient, status: Int, results: List<BlufiScanResult>) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                wifiScanResult?.completeExceptionally(
                    BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "设备 Wi-Fi 扫描失败，请重试", status),
                )
                return
            }
            // Blank SSIDs are dropped, and distinctBy keeps the first report of each SSID before
            // sorting. For example, [A -70, A -40, "" -30, B -55] becomes [B -55, A -70].
            val wifiList = results.asSequence()
                .map { BlufiWiFiNetwork(ssid = it.ssid.orEmpty(), rssi = it.rssi) }
                .filter { it.ssid.isNotBlank() }
                .distinctBy { it.ssid }
                .sortedByDescending { it.rssi }
                .toList()
            wifiScanResult?.complete(wifiList)
        }

        override fun onPostConfigureParams(client: BlufiClient, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                configureResult?.complete(Unit)
            } else {
                configureResult?.completeExceptionally(
                    BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "设备拒绝了 Wi-Fi 配置", status),
                )
            }
        }

        override fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse?) {
            // Station status values other than those handled below are ignored, so the wait
            // continues until WIFI_CONNECT_TIMEOUT_MS.
            if (status != BluetoothGatt.GATT_SUCCESS || response == null) return
            // Station status: 0 connected, 1 and 3 failed to connect
            when (response.staConnectionStatus) {
                0 -> completeSuccessfulWifiReport(configureResult, wifiConnectionResult)
                1,
                3 ->
                    wifiConnectionResult?.completeExceptionally(
                        BlufiProvisioningException(
                            BlufiFailureKind.WIFI_REJECTED,
                            "幼灵无法连接该 Wi-Fi",
                            response.staConnectionStatus,
                        ),
                    )
            }
        }

        override fun onError(client: BlufiClient, errCode: Int) {
            // Any client error fails all pending stages at once, with the library error code kept
            // as code.
            val error = BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "BluFi 通信失败，请重试", errCode)
            preparedResult?.completeExceptionally(error)
            securityResult?.completeExceptionally(error)
            wifiScanResult?.completeExceptionally(error)
            configureResult?.completeExceptionally(error)
            wifiConnectionResult?.completeExceptionally(error)
            identityResult?.completeExceptionally(error)
            bindingTicketResult?.completeExceptionally(error)
        }

        override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray) {
            // A pending binding ticket takes priority, so while one is outstanding no custom data
            // reaches identityResult.
            bindingTicketResult?.let { ticket ->
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ticket.completeExceptionally(IllegalStateException("读取设备绑定信息失败"))
                    return
                }
                runCatching {
                    // requireNotNull sits inside runCatching, so a missing identity also ends as
                    // an invalid-ticket error.
                    parseBaizeBindingTicket(data, requireNotNull(_snapshot.value.identity))
                }.onSuccess { value ->
                    ticket.complete(value)
                }.onFailure {
                    ticket.completeExceptionally(IllegalStateException("设备绑定信息无效，请重新连接"))
                }
                return
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                identityResult?.completeExceptionally(
                    BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "读取幼灵设备身份失败，请重试", status),
                )
                return
            }
            val identity = parseBaizeIdentity(data)
            // A null parse result fails the identity wait instead of leaving it to time out.
            if (identity != null) {
                identityResult?.complete(identity)
            } else {
                identityResult?.completeExceptionally(
                    BlufiProvisioningException(BlufiFailureKind.PROTOCOL, "幼灵设备身份信息无效，请升级设备后重试"),
                )
            }
        }
    }

    private fun androidXPermissionGranted(permission: String): Boolean =
        androidXPermissionCheck(permission) == PackageManager.PERMISSION_GRANTED

    private fun androidXPermissionCheck(permission: String): Int =
        appContext.checkSelfPermission(permission)

    /**
     * The message is cleared so the snapshot carries only the error text while in FAILED.
     */
    private fun publishError(kind: BlufiFailureKind, message: String, code: Int? = null) {
        update {
            it.copy(
                state = BlufiProvisioningState.FAILED,
                message = null,
                error = BlufiProvisioningError(kind, message, code),
            )
        }
    }

    private fun publishPermissionRequired(message: String) {
        update {
            it.copy(
                state = BlufiProvisioningState.PERMISSION_REQUIRED,
                message = null,
                error = BlufiProvisioningError(BlufiFailureKind.PERMISSION_REQUIRED, message),
            )
        }
    }

    private fun publishErrorFrom(error: Throwable) {
        // Only BlufiProvisioningException keeps its kind, text and code. For example, an
        // IllegalStateException becomes UNKNOWN with the generic message and no code.
        val kind = (error as? BlufiProvisioningException)?.kind ?: BlufiFailureKind.UNKNOWN
        val message = (error as? BlufiProvisioningException)?.message ?: "配网失败，请重试"
        publishError(kind, message, (error as? BlufiProvisioningException)?.code)
    }

    private fun update(transform: (BlufiProvisioningSnapshot) -> BlufiProvisioningSnapshot) {
        // The transform reads the current value and writes the result. It does nothing once
        // released is set.
        if (!released.get()) _snapshot.value = transform(_snapshot.value)
    }

    /**
     * This carries the failure kind and an optional status or error code to publishErrorFrom.
     */
    internal class BlufiProvisioningException(
        val kind: BlufiFailureKind,
        override val message: String,
        val code: Int? = null,
    ) : Exception(message)

    companion object {
        /**
         * The scan window; scanDevices adds two seconds to it for its outer timeout.
         */
        internal const val DEVICE_SCAN_TIMEOUT_MS = 10_000L
        private const val GATT_CONNECT_TIMEOUT_MS = 25_000L
        private const val SECURITY_TIMEOUT_MS = 15_000L
        private const val WIFI_SCAN_TIMEOUT_MS = 25_000L
        private const val WIFI_SUBMIT_TIMEOUT_MS = 15_000L
        private const val WIFI_CONNECT_TIMEOUT_MS = 25_000L
    }
}
