/*
 * Carries a login result's token and user, with optional expiry and new-user flag.
 */
package com.garnonex.baize.data

data class LoginResponse(
    val token: String,
    val user: BaizeUser,
    val expiresAt: String? = null,
    val isNewUser: Boolean? = null,
)
