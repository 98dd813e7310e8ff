package com.garnonex.baize

import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.MembershipRequestScope

internal suspend fun BaizeViewModel.refreshUpdateNoticeThemes(
    deviceId: String,
    scope: MembershipRequestScope,
): EyeThemeCatalog? {
    // Runs the inner refresh through the helper's read wrapper.
    return RefreshUpdateNoticeHelper.read { this.refreshUpdateNoticeThemesInner(deviceId, scope) }
}
