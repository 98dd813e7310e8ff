/*
 * Identity page data: status, loading, error and notice text, a confirmation flag; idle by
 * default.
 */
package com.garnonex.baize.data

data class IdentityPageState(
  val identity: IdentityStatus? = null,
  val loading: Boolean = false,
  val error: String? = null,
  val notice: String? = null,
  val confirmationRequired: Boolean = false,
)
