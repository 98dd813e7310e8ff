/*
 * Reports whether the password changed and whether the user must sign in again.
 */
package com.garnonex.baize.data

data class PasswordUpdateResponse(
    val updated: Boolean,
    val requiresReauthentication: Boolean,
)
