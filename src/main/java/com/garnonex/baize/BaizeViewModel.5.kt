package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.ConfirmedEyeThemeSnapshotRequest
import com.garnonex.baize.data.DeviceTelemetryRevision
import com.garnonex.baize.data.DeviceUnbindRequest
import com.garnonex.baize.data.SessionStore
import com.garnonex.baize.data.resolveBoundDeviceSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    private val api = BaizeApi(
        close = store::clearSessionCredentials,
        access = BaizeApi.AccessPort(
            getToken = store::accessToken,
            getSessionId = store::sessionId,
            save = { token, expiresAt ->
                store.accessToken = token
                store.accessTokenExpiresAt = expiresAt
            },
        ),
        selectedDevice = BaizeApi.SelectedDevicePort(
            getId = store::selectedDeviceId,
            save = { deviceId -> store.selectedDeviceId = deviceId },
        ),
    )

    // Generation counters let late responses detect that a newer load or refresh has started.
    internal var homeLoadGeneration: Int = 0
    internal var deviceRefreshGeneration: Int = 0
    internal val telemetryRevision = DeviceTelemetryRevision()
    internal val userReadRevision = AccountRequestRevision()
    internal val _state = MutableStateFlow(
        AppState(
            loading = true,
            authenticated = store.accessToken.isNotBlank() || store.refreshToken.isNotBlank(),
        )
    )

    fun acceptProvisionedDevice(device: BaizeDevice) {
        val previousSelectedDeviceId = _state.value.selectedDevice?.id
        val selection = resolveBoundDeviceSelection(
            currentDevices = _state.value.devices,
            currentSelected = _state.value.selectedDevice,
            boundDevice = device,
        )
        // Invalidates in-flight home loads so they cannot overwrite the device list and selection
        // set here.
        homeLoadGeneration += 1
        // Persisted before state is published so API calls that read the selected device see the
        // new one.
        store.selectedDeviceId = selection.selectedDevice.id
        _state.value = _state.value.copy(
            devices = selection.devices,
            selectedDevice = selection.selectedDevice,
            user = _state.value.user?.copy(unreadCount = null),
            devicesLoading = false,
            deviceError = null,
        )
        // Responses from user reads started before this point are discarded.
        userReadRevision.invalidate()
        // Resubscribes when the selection changed, or when the bound device itself became
        // selected, even if it had the same id.
        if (
            previousSelectedDeviceId != selection.selectedDevice.id ||
            selection.selectedDevice.id == device.id
        ) {
            subscribe(selection.selectedDevice)
        }
        viewModelScope.launch {
            refreshCurrentUser()
        }
    }

    fun bindDevice(code: String, done: (Boolean) -> Unit = {}): Job =
        viewModelScope.launch {
            _state.value = _state.value.copy(
                devicesLoading = true,
                deviceError = null,
            )
            // getApi is used rather than api directly, so the request goes through whatever client
            // that returns.
            runCatching { getApi().bindDevice(code) }
                .onSuccess { device ->
                    acceptProvisionedDevice(device)
                    // done runs after state is updated, so the callback observes the new
                    // selection.
                    done(true)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        devicesLoading = false,
                        deviceError = error.userMessage(),
                    )
                    done(false)
                }
        }

    fun unbindDevice(deviceId: String, done: (Boolean) -> Unit = {}): Job {
        // Without a signed-in user the request is null; unbindDeviceTask receives null in that
        // case.
        val userId = _state.value.user?.id
        // Membership scope is captured now, before launching, so a session change while the job is
        // queued does not alter the request.
        val request = userId?.let { DeviceUnbindRequest(deviceId, it, api.captureMembershipScope()) }
        return viewModelScope.launch {
            unbindDeviceTask(request, done, deviceId)
        }
    }

    fun refreshDevice(): Job =
        viewModelScope.launch {
            // Returns without touching state when nothing is selected, so the generation counters
            // are not bumped for a no-op refresh.
            val snapshotDeviceId = _state.value.selectedDevice?.id ?: return@launch
            val loadGeneration = homeLoadGeneration
            // Bumping before the request makes any older refresh still in flight fail its
            // generation check and drop its result.
            deviceRefreshGeneration += 1
            val refreshGeneration = deviceRefreshGeneration
            // Captured before the request so a telemetry update arriving meanwhile can win over
            // this REST response in resolveRest.
            val attempt = telemetryRevision.capture()
            runCatching { getApi().refreshStatus(snapshotDeviceId) }
                .onSuccess { statusDevice ->
                    if (
                        loadGeneration == homeLoadGeneration &&
                            refreshGeneration == deviceRefreshGeneration &&
                            _state.value.selectedDevice?.id == snapshotDeviceId &&
                            statusDevice.id == snapshotDeviceId
                    ) {
                        replaceDevice(
                            telemetryRevision.resolveRest(
                                statusDevice,
                                _state.value.selectedDevice,
                                attempt,
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (
                        loadGeneration == homeLoadGeneration &&
                            refreshGeneration == deviceRefreshGeneration &&
                            _state.value.selectedDevice?.id == snapshotDeviceId
                    ) {
                        // Only errors from the newest refresh for the same device are shown; stale
                        // failures are dropped silently.
                        _state.value = _state.value.copy(deviceError = error.userMessage())
                    }
                }
        }

    fun refreshSelectedDeviceSnapshot(expectedDeviceId: String): Job =
        viewModelScope.launch {
            val attempt = ConfirmedEyeThemeSnapshotRequest(
                expectedDevice = _state.value.selectedDevice?.takeIf { it.id == expectedDeviceId }
                    ?: return@launch,
                loadGeneration = homeLoadGeneration,
                refreshGeneration = ++deviceRefreshGeneration,
            )
            runCatching { getApi().device(expectedDeviceId) }
                .onSuccess { snapshotDevice ->
                    attempt.resolve(
                        snapshotDevice = snapshotDevice,
                        currentSelected = _state.value.selectedDevice,
                        currentLoadGeneration = homeLoadGeneration,
                        currentRefreshGeneration = deviceRefreshGeneration,
                        telemetry = telemetryRevision,
                    )?.let(::replaceDevice)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                }
        }
}
