/*
 * Wraps one AccountProfile as the body of a profile response.
 */
package com.garnonex.baize.data

data class AccountProfileResponse(val profile: AccountProfile)
