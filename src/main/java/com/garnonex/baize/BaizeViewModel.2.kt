package com.garnonex.baize

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.CompanionNamesUpdate
import com.garnonex.baize.data.DeviceNamesRequest
import com.garnonex.baize.data.DeviceSettings
import com.garnonex.baize.data.DeviceUpdateNotice
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.withExpiredMembership
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    val api = BaizeApi(BuildConfig.DEFAULT_BACKEND_URL)
    private val _state = MutableStateFlow(
        AppState(
            baseUrl = BuildConfig.DEFAULT_BACKEND_URL,
            crashReport = store.getCrashReport(),
            pendingCrashReport = store.getCrashReport(),
        ),
    )
    private val userReadRevision = AccountRequestRevision()
    private var noticeSequence = 0L
    private val noticeRequests = linkedMapOf<String, Long>()
    private val settingsWriteGuard = Any()
    private val settingsWriteTails = linkedMapOf<String, Deferred<*>>()
    private val themeSeen = application.getSharedPreferences("baize_eye_theme_state", Context.MODE_PRIVATE)
    private var restoreJob: Job? = null

    suspend fun refreshUpdateNotice(deviceId: String) = coroutineScope {
        // A failed read counts as "nothing to report"; cancellation still propagates.
        suspend fun <T> read(block: suspend () -> T): T? = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        val user = _state.value.user ?: return@coroutineScope
        val userId = user.id ?: return@coroutineScope
        val scope = api.captureMembershipScope()
        // The sequence is recorded before the reads start, so a newer call for the same device
        // makes this one's result stale when checked after both awaits.
        val sequence = ++noticeSequence
        noticeRequests[deviceId] = sequence
        val firmwareDeferred = async { read { loadFirmwareInfo(deviceId, scope) } }
        val themeDeferred = async { read { loadThemeCatalog(deviceId, scope) } }
        val firmware = firmwareDeferred.await()
        val themes = themeDeferred.await()
        // Drop the result if the account, the backend or a newer request for this device took over.
        if (_state.value.user?.id != userId || api.captureMembershipScope() != scope) return@coroutineScope
        if (noticeRequests[deviceId] != sequence) return@coroutineScope
        var notice = _state.value.updateNotices[deviceId] ?: DeviceUpdateNotice()
        // Each half of the notice is updated only when its own read succeeded for this device; a
        // failed read keeps the earlier flag for that half.
        if (firmware?.deviceId == deviceId) {
            notice = notice.copy(firmware = DeviceUpdateNotice.firmwareAvailable(firmware, deviceId))
        }
        if (themes?.deviceId == deviceId) {
            // Seen theme keys are stored per user, device and backend URL, so switching account or
            // backend doesn't reuse another one's seen set.
            val seen = themeSeen.getStringSet(themeSeenKey(userId, deviceId, scope.baseUrl), emptySet())
                .orEmpty()
            // The themes flag stays on while any catalog key hasn't been marked seen; an empty
            // catalog clears it.
            val pending = DeviceUpdateNotice.themeKeys(themes) - seen
            notice = notice.copy(themes = pending.isNotEmpty())
        }
        _state.value = _state.value.copy(updateNotices = _state.value.updateNotices + (deviceId to notice))
    }

    fun markThemesSeen(catalog: EyeThemeCatalog, userId: String?, scope: MembershipRequestScope) {
        val currentUserId = userId ?: return
        // Nothing is recorded when the account or backend changed since the catalog was read, so
        // the keys never land under a key for the wrong session.
        if (_state.value.user?.id != currentUserId || api.captureMembershipScope() != scope) return
        val key = themeSeenKey(currentUserId, catalog.deviceId, scope.baseUrl)
        val seen = themeSeen.getStringSet(key, emptySet()).orEmpty() +
            DeviceUpdateNotice.themeKeys(catalog)
        themeSeen.edit().putStringSet(key, seen).apply()
        val notice = (_state.value.updateNotices[catalog.deviceId] ?: DeviceUpdateNotice())
            .copy(themes = false)
        _state.value = _state.value.copy(
            updateNotices = _state.value.updateNotices + (catalog.deviceId to notice),
        )
    }

    // Writes for the same device run one after another; the tail is forgotten once it completes.
    private fun <T> enqueueSettingsWrite(
        deviceId: String,
        operation: suspend () -> T,
    ): Deferred<Result<T>> {
        // The tail is read and replaced under one lock, so two writes queued at once for the same
        // device can't both chain onto the same predecessor.
        val deferred = synchronized(settingsWriteGuard) {
            val previous = settingsWriteTails[deviceId]
            viewModelScope.async {
                previous?.await()
                // Each write's failure is captured in its Result, so the previous write's await
                // never throws and one failed write doesn't stop the ones queued behind it.
                runCatching { operation() }
            }.also { settingsWriteTails[deviceId] = it }
        }
        // The tail is cleared only if no newer write replaced it; otherwise the later write stays
        // as the tail that following writes wait on.
        deferred.invokeOnCompletion {
            synchronized(settingsWriteGuard) {
                if (settingsWriteTails[deviceId] === deferred) settingsWriteTails.remove(deviceId)
            }
        }
        return deferred
    }

    fun queueHardwareSettingsUpdate(
        deviceId: String,
        speakerVolume: Int?,
        screenBrightness: Int?,
    ): Deferred<Result<DeviceSettings>> {
        val user = _state.value.user
        // The account and backend are captured when the write is queued, not when it runs, so a
        // write waiting in the queue still carries the session it was made under.
        val operation = AccountOperation(user?.id, api.captureMembershipScope())
        return enqueueSettingsWrite(deviceId) {
            hardwareSettingsUpdate(operation, deviceId, speakerVolume, screenBrightness)
        }
    }

    fun queueCompanionNamesUpdate(
        deviceId: String,
        names: CompanionNamesUpdate,
    ): Deferred<Result<DeviceSettings>> {
        val user = _state.value.user
        val request = DeviceNamesRequest(deviceId, user?.id, api.captureMembershipScope(), names)
        return enqueueSettingsWrite(deviceId) { companionNamesUpdate(request) }
    }

    fun restoreSession(): Job {
        val existing = restoreJob
        // A restore already running is returned instead of starting a second one.
        if (existing?.isActive == true) return existing
        val job = viewModelScope.launch {
            _state.value = _state.value.copy(isRestoring = true, error = null, notice = null)
            val token = store.token
            if (token.isNullOrBlank()) {
                _state.value = _state.value.copy(isRestoring = false)
                return@launch
            }
            val scope = api.captureMembershipScope()
            // With no user loaded yet, a fixed placeholder key tracks the read, so a later read
            // under the same key or backend makes this result stale.
            val userKey = _state.value.user?.id ?: "__restoring__"
            val ticket = userReadRevision.begin(userKey, scope)
            runCatching { api.me(scope) }
                .onSuccess { freshUser ->
                    if (userReadRevision.isCurrent(ticket, userKey, api.captureMembershipScope())) {
                        _state.value = _state.value.copy(
                            user = freshUser.copy(token = null).withExpiredMembership(Instant.now()),
                            isRestoring = false,
                            error = null,
                            deviceLoadState = DeviceLoadState.Loading,
                            deviceError = null,
                        )
                        uploadPendingCrash()
                        loadHome()
                    }
                }
                .onFailure { error ->
                    if (userReadRevision.isCurrent(ticket, userKey, api.captureMembershipScope())) {
                        // Only errors that invalidate the session clear the stored session and
                        // reset the whole state; other failures keep the user and show a message.
                        if (error.invalidatesSession()) {
                            store.clearSession()
                            _state.value = AppState(
                                isRestoring = false,
                                notice = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
                            )
                        } else {
                            _state.value = _state.value.copy(isRestoring = false, error = error.userMessage())
                        }
                    }
                }
        }
        restoreJob = job
        // The field is cleared only if it still points at this job, so a newer restore isn't
        // forgotten when an old one finishes.
        job.invokeOnCompletion { if (restoreJob === job) restoreJob = null }
        return job
    }
}
