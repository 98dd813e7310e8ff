package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.DeviceTelemetryRevision
import com.garnonex.baize.data.LoginResponse
import com.garnonex.baize.data.SessionStore
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.withoutBatteryReading
import com.garnonex.baize.data.withExpiredMembership
import com.garnonex.baize.data.forDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.time.Instant

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    val store = SessionStore(application)
    val api = BaizeApi(store)
    private val userReadRevision = AccountRequestRevision()
    private val profileRevision = AccountRequestRevision()
    private val _state = MutableStateFlow(
        AppState(isLoading = true, selectedDeviceId = store.selectedDeviceId),
    )
    private val telemetryRevision = DeviceTelemetryRevision(
        initialSelectedDeviceId = store.selectedDeviceId,
    )
    private var homeLoadGeneration = 0

    /**
     * Invalidating both revisions first stops user or profile reads started under the previous
     * account from landing after login.
     */
    private fun authenticate(action: suspend () -> LoginResponse) = viewModelScope.launch {
        userReadRevision.invalidate()
        profileRevision.invalidate()
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)
        runCatching { action() }
            .onSuccess { response ->
                _state.value = _state.value.copy(
                    user = response.user.copy(intimacyProgress = null).withExpiredMembership(Instant.now()),
                    deviceState = DeviceLoadState.Loading,
                    isLoading = false,
                    deviceMessage = null,
                )
                uploadPendingCrash()
                loadHome()
            }
            .onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, errorMessage = error.userMessage())
            }
    }

    private fun uploadPendingCrash() {
        val application = getApplication<Application>()
        // Nothing is launched when no crash is pending; the report is marked uploaded only after
        // the request succeeds, so a failure leaves it pending for a later login.
        val payload = CrashReporter.takePending(application) ?: return
        viewModelScope.launch {
            runCatching { api.reportCrash(payload) }
                .onSuccess { CrashReporter.markUploaded(application) }
        }
    }

    fun loadHome() {
        // Each call takes a new generation; a devices() result whose generation no longer matches
        // the counter is dropped, so only the latest load (not cancelled by selectDevice) can
        // write state.
        val generation = ++homeLoadGeneration
        viewModelScope.launch {
            _state.value = _state.value.copy(
                deviceState = if (_state.value.devices.isEmpty()) DeviceLoadState.Loading else DeviceLoadState.Ready,
                deviceMessage = null,
                errorMessage = null,
            )
            // Captured before the request so telemetry newer than this point is kept over the REST
            // value when merging.
            val telemetryGeneration = telemetryRevision.capture()
            runCatching { api.devices() }
                .onSuccess { fetched ->
                    if (generation != homeLoadGeneration) return@onSuccess
                    val devices = fetched.map { device ->
                        val previous = _state.value.devices.firstOrNull { it.id == device.id }
                        telemetryRevision.resolveRest(device, previous, telemetryGeneration)
                    }
                    // Keeps the stored selection if it still exists, otherwise falls back to the
                    // first device; with an empty list the stored id becomes null.
                    val selectedDevice = devices.firstOrNull { it.id == store.selectedDeviceId } ?: devices.firstOrNull()
                    store.selectedDeviceId = selectedDevice?.id
                    _state.value = _state.value.copy(
                        selectedDevice = selectedDevice,
                        devices = devices,
                        user = _state.value.user?.let { it.copy(intimacyProgress = it.intimacy.forDevice(selectedDevice?.id)) },
                        deviceState = if (devices.isEmpty()) DeviceLoadState.Empty else DeviceLoadState.Ready,
                        deviceMessage = null,
                    )
                    // Subscription and user refresh run only after the device list is applied, so
                    // intimacy progress can be matched to the selected device.
                    selectedDevice?.let(::subscribe)
                    refreshCurrentUser()
                }
                .onFailure { error ->
                    if (generation != homeLoadGeneration) return@onFailure
                    // A session-invalidating error logs out instead of showing a retry message.
                    if (error.invalidatesSession()) {
                        logout("登录状态已失效，请重新登录")
                    } else {
                        // With devices already on screen the list stays Ready and only a message
                        // is shown; the Error state appears only when nothing was loaded before.
                        val hadDevices = _state.value.devices.isNotEmpty()
                        _state.value = _state.value.copy(
                            deviceState = if (hadDevices) DeviceLoadState.Ready else DeviceLoadState.Error,
                            deviceMessage = error.userMessage(),
                            errorMessage = error.userMessage(),
                        )
                    }
                }
        }
    }

    fun selectDevice(deviceId: String) {
        val selected = _state.value.devices.firstOrNull { it.id == deviceId } ?: return
        // Bumping the generation makes any in-flight home load discard its result.
        homeLoadGeneration += 1
        store.selectedDeviceId = selected.id
        // The battery reading is cleared so the previous value is not shown for the newly selected
        // device before its subscription reports.
        val selectedIdle = selected.withoutBatteryReading()
        replaceDevice(selectedIdle)
        userReadRevision.invalidate()
        _state.value = _state.value.copy(
            selectedDevice = selectedIdle,
            user = _state.value.user?.copy(intimacyProgress = null),
        )
        subscribe(selectedIdle)
        viewModelScope.launch {
            refreshCurrentUser()
        }
    }

}
