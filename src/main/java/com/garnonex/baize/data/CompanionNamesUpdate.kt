/*
 * Carries a required baizeNickname together with a userCallName that may be null.
 */
package com.garnonex.baize.data

data class CompanionNamesUpdate(
    val baizeNickname: String,
    val userCallName: String?,
)
