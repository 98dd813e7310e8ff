package com.garnonex.baize

import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.MembershipRequestScope

/** Theme-catalogue request for one device, made with the given membership scope. */
internal class EyeThemeCatalogCall(
    private val model: BaizeViewModel,
    private val deviceId: String,
    private val scope: MembershipRequestScope,
) {
    /**
     * Uses the scope fixed at construction for every call.
     */
    suspend operator fun invoke(): EyeThemeCatalog = model.api.eyeThemeCatalog(deviceId, scope)
}
