package com.garnonex.baize

import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.OtaInfo

import kotlinx.coroutines.CoroutineScope

internal class FirmwareInfo(
    private val model: BaizeViewModel,
    private val deviceId: String,
    private val scope: MembershipRequestScope,
) {
    /**
     * Runs the firmware request through RefreshUpdateNotice2 inside the caller's coroutine scope.
     */
    suspend operator fun CoroutineScope.invoke(): OtaInfo =
        RefreshUpdateNotice2 { OtaInfoCall(model, deviceId, scope)() }
}

/** The firmware step of the update-notice refresh: runs the read in the caller's coroutine. */
private suspend fun <T> RefreshUpdateNotice2(read: suspend () -> T): T = read()
