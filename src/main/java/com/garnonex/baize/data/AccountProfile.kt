/*
 * Holds a user's display name and optional avatar image and style.
 */
package com.garnonex.baize.data

data class AccountProfile(
    val displayName: String,
    val avatarDataUrl: String? = null,
    val avatarStyle: String = "blue",
)
