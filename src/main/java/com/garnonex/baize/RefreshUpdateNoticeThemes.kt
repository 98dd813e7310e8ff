package com.garnonex.baize

import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.MembershipRequestScope
import java.util.concurrent.CancellationException

internal suspend fun BaizeViewModel.refreshUpdateNoticeThemes(
    deviceId: String,
    scope: MembershipRequestScope,
): EyeThemeCatalog? {
    // Runs the inner refresh through the helper's read wrapper.
    return RefreshUpdateNoticeHelper.read { this.refreshUpdateNoticeThemesInner(deviceId, scope) }
}

/** The read wrapper of the update-notice refresh. */
internal object RefreshUpdateNoticeHelper {
    /** A failed read counts as "nothing to report"; cancellation still propagates. */
    suspend fun <T> read(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
