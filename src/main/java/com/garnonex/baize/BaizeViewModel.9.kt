package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.DeviceRealtimeEvent
import com.garnonex.baize.data.DeviceTelemetryRevision
import com.garnonex.baize.data.SessionStore
import com.garnonex.baize.data.applying
import com.garnonex.baize.data.canUseSpiritDewItem
import com.garnonex.baize.data.replaceServerAfterLogout
import com.garnonex.baize.data.spiritUseMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import java.net.URL

class BaizeViewModel @JvmOverloads constructor(
    application: Application,
    val isVisualPreview: Boolean = false,
    private val debugMode: Boolean = false
) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    val api = BaizeApi(store, debugMode)
    val checkout = AndroidMembershipCheckout(api).attach(application, ownerId = this)
    private val _state = MutableStateFlow(AppState(debugMode = debugMode))
    internal val telemetryRevision = DeviceTelemetryRevision()
    private val userReadRevision = AccountRequestRevision()
    private val profileRevision = AccountRequestRevision()
    private val inventoryRevision = AccountRequestRevision()
    private val membershipReadRevision = AccountRequestRevision()
    private var socket: WebSocket? = null
    private var socketGeneration = 0
    private var reconnectJob: Job? = null
    private var homeLoadGeneration = 0
    fun useSpiritPowerItem(itemId: String) = viewModelScope.launch {
        val item = _state.value.spiritPowerItems.firstOrNull { it.id == itemId }
        val currentSpiritPower = _state.value.user?.spiritPower ?: _state.value.user?.energy
        if (!canUseSpiritDewItem(currentSpiritPower, item)) {
            _state.value = _state.value.copy(
                error = "\u5f53\u524d\u7075\u529b\u6216\u9053\u5177\u72b6\u6001\u6682\u4e0d\u652f\u6301\u4f7f\u7528\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002"
            )
            return@launch
        }
        val operationUserId = _state.value.user?.id
        val operationScope = api.captureMembershipScope()
        runCatching { api.useSpiritPowerItem(itemId, operationScope) }
            .onSuccess { response ->
                if (_state.value.user?.id != operationUserId || api.captureMembershipScope() != operationScope) {
                    return@onSuccess
                }
                refreshCurrentUser()
                // Checked again because refreshCurrentUser suspends and a logout or account switch
                // can happen during it.
                if (_state.value.user?.id != operationUserId || api.captureMembershipScope() != operationScope) {
                    return@onSuccess
                }
                _state.value = _state.value.copy(
                    user = _state.value.user,
                    spiritUseMessage = spiritUseMessage(response),
                    error = null
                )
                loadSpiritPowerItems()
            }
            .onFailure { failure ->
                if (_state.value.user?.id != operationUserId || api.captureMembershipScope() != operationScope) {
                    return@onFailure
                }
                _state.value = _state.value.copy(error = failure.userMessage())
            }
    }

    fun updateBaseUrl(value: String): Boolean {
        // Anything that fails to parse as a URL or is not https is rejected before the stored
        // server is touched.
        val validUrl = runCatching { require(URL(value).protocol == "https") }
        if (validUrl.isFailure) {
            _state.value = _state.value.copy(message = "\u63a5\u53e3\u5730\u5740\u65e0\u6548")
            return false
        }
        // Changing the server ends the current session, so the logout runs as part of replacing
        // it.
        store.replaceServerAfterLogout(value) {
            logout("\u670d\u52a1\u7aef\u5730\u5740\u5df2\u4fdd\u5b58\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
        }
        return true
    }

    fun clearSpiritPowerMessage() {
        _state.value = _state.value.copy(spiritUseMessage = null)
    }

    fun logout(message: String? = null) {
        // The scope is captured before the local session is cleared so the server logout still
        // targets the account being signed out.
        val operationScope = api.captureMembershipScope()
        checkout.clearAccount()
        userReadRevision.invalidate()
        profileRevision.invalidate()
        inventoryRevision.invalidate()
        membershipReadRevision.invalidate()
        // Bumping the generations makes any home load or socket callback still in flight see a
        // stale generation and discard its result.
        homeLoadGeneration++
        socketGeneration++
        socket?.cancel()
        reconnectJob?.cancel()
        api.invalidateDiarySession()
        store.clearSession()
        // Local state is reset synchronously, before the server call, so the UI never waits on the
        // network to sign out.
        _state.value = AppState(loading = false, message = message)
        viewModelScope.launch {
            try {
                api.logout(operationScope)
            } catch (e: TimeoutCancellationException) {
                // The local session is already cleared; a slow server logout is ignored.
            } catch (e: CancellationException) {
                // Ordinary cancellation is rethrown so the coroutine stops as cancelled, while a
                // timeout (also a CancellationException) is caught above and swallowed.
                throw e
            } catch (e: Exception) {
                // Server-side logout failures do not block the local logout.
            }
        }
    }

    fun deleteAccount(done: (Boolean) -> Unit = {}): Job {
        // The user and scope are captured at call time so the request is tied to the account shown
        // when it was started.
        val operation = AccountOperation(_state.value.user?.id, api.captureMembershipScope())
        return viewModelScope.launch {
            done(runCatching { api.deleteAccount(operation) }.isSuccess)
        }
    }

    fun updatePassword(oldPassword: String, newPassword: String, confirmPassword: String, done: (Boolean) -> Unit = {}): Job {
        val operation = AccountOperation(_state.value.user?.id, api.captureMembershipScope())
        return viewModelScope.launch {
            done(
                runCatching {
                    api.updatePassword(
                        operation,
                        oldPassword,
                        newPassword,
                        confirmPassword
                    )
                }.isSuccess
            )
        }
    }

    internal fun subscribe(device: BaizeDevice) {
        if (isVisualPreview) {
            // Preview mode loads data through the API instead of opening a socket, and only when a
            // user is signed in.
            val operation = _state.value.user?.id?.let { AccountOperation(it, api.captureMembershipScope()) }
            if (operation != null) {
                val generation = homeLoadGeneration
                viewModelScope.launch {
                    api.loadPreview(operation, generation, device)
                }
            }
            return
        }
        telemetryRevision.changed(device.id)
        // Each subscription takes a new generation, and the event and close callbacks carry it so
        // handlers can drop callbacks from a socket that has since been replaced.
        val generation = ++socketGeneration
        socket?.cancel()
        reconnectJob?.cancel()
        socket = api.subscribeDevice(
            device.id,
            { event -> viewModelScope.launch { handleDeviceEvent(generation, device, event) } },
            { viewModelScope.launch { handleDeviceClosed(generation, device) } }
        )
    }

    internal fun applyEvent(event: DeviceRealtimeEvent) {
        val selectedDevice = _state.value.selectedDevice ?: return
        // Events naming a different device, by id or by embedded device, are ignored so a late
        // event cannot overwrite the selected device.
        if (event.deviceId != null && event.deviceId != selectedDevice.id) return
        if (event.device != null && event.device.id != selectedDevice.id) return
        // An event with neither a device nor a payload carries nothing to apply.
        if (event.device == null && event.payload == null) return
        telemetryRevision.changed(selectedDevice.id)
        replaceDevice(selectedDevice.applying(event))
    }

    internal fun replaceDevice(device: BaizeDevice) {
        val nextDevices = _state.value.devices.map { if (it.id == device.id) device else it }
        // The selection is replaced only when it is the same device; otherwise the current
        // selection is kept.
        val nextSelection = _state.value.selectedDevice?.takeIf { it.id == device.id }?.let { device }
            ?: _state.value.selectedDevice
        _state.value = _state.value.copy(devices = nextDevices, selectedDevice = nextSelection)
    }

    override fun onCleared() {
        // Invalidates the generation so callbacks arriving after the socket is cancelled are
        // discarded.
        socketGeneration++
        socket?.cancel()
        super.onCleared()
    }
}
