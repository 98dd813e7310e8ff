/*
 * Record of one item: type, name, amount, expiry and optional grant date.
 */
package com.garnonex.baize.data

data class SpiritDewItem(
    val id: String,
    val itemType: String,
    val name: String,
    val amount: Int,
    val expiresOn: String,
    val grantedOn: String? = null,
)
