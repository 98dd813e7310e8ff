/*
 * Unbinds a device through an optional DeviceUnbindRequest and maps its start, success and failure
 * callbacks onto view-model state. done reports the outcome. On success the device is dropped from
 * the list, the selection, socket subscription and cached user data are updated, and the user is
 * refreshed.
 */
package com.garnonex.baize

import androidx.lifecycle.viewModelScope

import com.garnonex.baize.data.DeviceUnbindRequest
import com.garnonex.baize.data.invalidatesSession

import kotlinx.coroutines.launch

/**
 * done gets true on success and false on an error that keeps the session; it is not called on
 * logout, or when request is null.
 */
internal suspend fun BaizeViewModel.performDeviceUnbind(
    request: DeviceUnbindRequest?,
    done: (Boolean) -> Unit,
    deviceId: String,
) {
    // The selection stays unless it was the removed device; otherwise the first remaining device
    // is picked. With devices [A,B] and A selected, unbinding A selects and subscribes B.
    // Unbinding the only device leaves null and cancels the socket.
    request?.execute(
        currentUserId = { _state.value.user?.id }, currentScope = api::captureMembershipScope,
        unbind = api::unbind,
        onStarted = {
            _state.value = _state.value.copy(
                loading = true,
                error = null,
            )
        },
        onSuccess = {
            homeLoadGeneration += 1
            val remaining = _state.value.devices.filterNot { it.id == deviceId }
            val selected = _state.value.selectedDevice?.takeUnless { it.id == deviceId }
                ?: remaining.firstOrNull()
            store.selectedDeviceId = selected?.id
            _state.value = _state.value.copy(
                user = _state.value.user?.copy(intimacy = null),
                devices = remaining,
                selectedDevice = selected,
                loading = false,
            )
            userReadRevision.invalidate()
            if (selected == null) socket?.cancel() else subscribe(selected)
            viewModelScope.launch { refreshCurrentUser() }
            done(true)
        },
    ) { error ->
        if (error.invalidatesSession()) logout("登录状态已失效，请重新登录") else {
            _state.value = _state.value.copy(
                loading = false,
                error = error.userMessage(),
            )
            done(false)
        }
    }
}
