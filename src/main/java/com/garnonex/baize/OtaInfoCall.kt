package com.garnonex.baize

import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.OtaInfo

/** Firmware request for one device, made with the given membership scope. */
internal class OtaInfoCall(
    private val model: BaizeViewModel,
    private val deviceId: String,
    private val scope: MembershipRequestScope,
) {
    /**
     * The scope is fixed at construction, so every call reuses the same captured scope.
     */
    suspend operator fun invoke(): OtaInfo = model.api.ota(deviceId, scope)
}
