/*
 * Billing options whose flags all default to false, so an empty instance allows no purchase,
 * restore or management.
 */
package com.garnonex.baize.data

data class BillingCapabilities(
  val provider: String? = null,
  val canPurchase: Boolean = false,
  val canRestore: Boolean = false,
  val canManageHere: Boolean = false,
  val unavailableReason: String? = null,
  val legacyRedeemAvailable: Boolean = false
)
