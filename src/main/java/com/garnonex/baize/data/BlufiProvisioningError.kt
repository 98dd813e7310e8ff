/*
 * A failure with its kind, a user message and an optional numeric code.
 */
package com.garnonex.baize.data

data class BlufiProvisioningError(
    val kind: BlufiFailureKind,
    val message: String,
    val code: Int? = null
)
