/*
 * Pairs a title string with a detail string, both required.
 */
package com.garnonex.baize.data

data class MembershipSourcePresentation(
    val title: String,
    val detail: String,
)
