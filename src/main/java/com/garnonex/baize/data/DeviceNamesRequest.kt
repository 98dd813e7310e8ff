/*
 * Runs a companion-name update for one device only while the captured user and scope are still
 * current. It checks before the call, after a failure and after success, and throws
 * CancellationException on any mismatch.
 */
package com.garnonex.baize.data

import java.util.concurrent.CancellationException

data class DeviceNamesRequest(
    val deviceId: String,
    val userId: String?,
    val scope: MembershipRequestScope,
    val names: CompanionNamesUpdate,
) {
    suspend fun execute(
        currentUserId: () -> String?,
        currentScope: () -> MembershipRequestScope?,
        update: suspend (String, CompanionNamesUpdate, MembershipRequestScope) -> DeviceSettings,
    ): DeviceSettings {
        ensureCurrent(currentUserId, currentScope)
        val updated = try {
            update(deviceId, names, scope)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A stale session outranks the original error.
            ensureCurrent(currentUserId, currentScope)
            throw error
        }
        ensureCurrent(currentUserId, currentScope)
        // Rejects a result for another device or with a blank nickname.
        check(updated.deviceId == deviceId && updated.baizeNickname.isNotBlank()) {
            "返回的幼灵设置不匹配，请重新读取"
        }
        return updated
    }

    private fun ensureCurrent(
        currentUserId: () -> String?,
        currentScope: () -> MembershipRequestScope?,
    ) {
        // A null captured userId always counts as stale.
        if (userId == null || userId != currentUserId() || scope != currentScope()) {
            throw CancellationException("账号已切换")
        }
    }
}
