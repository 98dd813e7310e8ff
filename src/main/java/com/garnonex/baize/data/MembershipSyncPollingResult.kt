/*
 * Outcome of membership sync polling; Pending carries the still-outstanding sync id, or null.
 */
package com.garnonex.baize.data

sealed class MembershipSyncPollingResult {
    data object Completed : MembershipSyncPollingResult()
    data object Failed : MembershipSyncPollingResult()
    data class Pending(val syncId: String?) : MembershipSyncPollingResult()
}
