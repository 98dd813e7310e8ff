/*
 * Membership sync state and when it was checked, both optional.
 */
package com.garnonex.baize.data

data class MembershipSync(
    val state: String? = null,
    val checkedAt: String? = null,
)
