/*
 * Holds a nullable sync status string and an optional membership.
 */
package com.garnonex.baize.data

data class BillingSyncResult(val status: String? = null, val membership: Membership? = null)
