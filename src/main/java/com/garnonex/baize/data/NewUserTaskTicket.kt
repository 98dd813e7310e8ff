/*
 * Records the account, scope, device and generation captured for a new-user task; isCurrent
 * reports whether all four still equal the values passed in.
 */
package com.garnonex.baize.data

data class NewUserTaskTicket(
    val accountId: String,
    val scope: MembershipRequestScope,
    val deviceId: String,
    val generation: Long,
) {
    /**
     * A null account or device ID never matches, because the stored IDs are non-null.
     */
    fun isCurrent(
        accountId: String?,
        scope: MembershipRequestScope,
        deviceId: String?,
        generation: Long,
    ): Boolean =
        this.accountId == accountId &&
            this.scope == scope &&
            this.deviceId == deviceId &&
            this.generation == generation
}
