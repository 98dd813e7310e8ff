/*
 * Holds a parsed identity-verification state, deriving the verified and review-required flags by
 * comparing the stored status strings.
 */
package com.garnonex.baize.data

data class IdentityStatus(
    val status: String,
    val ageBand: String?,
    val verifiedAt: String?,
    val available: Boolean,
    val correctionStatus: String = "none",
    val correctionRequestedAt: String? = null,
) {
    val verified: Boolean
        get() = status == "verified"

    val reviewRequired: Boolean
        get() = correctionStatus == "review_required"
}
