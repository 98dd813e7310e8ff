/*
 * A user record in which only id and displayName are required; every other field is nullable and
 * defaults to null, so a missing value stays null rather than taking a made-up default.
 */
package com.garnonex.baize.data

data class BaizeUser(
  val id: String,
  val displayName: String,
  val createdAt: String? = null,
  val nickname: String? = null,
  val phone: String? = null,
  val maskedPhone: String? = null,
  val loginType: String? = null,
  val role: String? = null,
  val spiritPower: UserSpiritPower? = null,
  val energy: UserSpiritPower? = null,
  val intimacy: UserIntimacy? = null,
  val hasPassword: Boolean? = null,
  val membership: Membership? = null,
  val avatarDataUrl: String? = null,
  val avatarStyle: String? = null
)
