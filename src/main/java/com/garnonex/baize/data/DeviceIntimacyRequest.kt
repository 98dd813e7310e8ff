/*
 * Tags a device intimacy request so its result can be matched against the current context.
 */
package com.garnonex.baize.data

/** 账号、设备、范围与代次全部相同才视为当前请求。 */
data class DeviceIntimacyRequest(
    val accountId: String,
    val deviceId: String?,
    val scope: MembershipRequestScope,
    val generation: Int
) {
    /**
     * A null accountId never matches the non-null stored id, while two null deviceIds do match.
     */
    fun isCurrent(accountId: String?, deviceId: String?, scope: MembershipRequestScope, generation: Int) =
        this.accountId == accountId && this.deviceId == deviceId &&
            this.scope == scope && this.generation == generation
}
