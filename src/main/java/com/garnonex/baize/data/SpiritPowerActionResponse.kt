/*
 * Result of a spirit power action, with optional check-in, item and used-item fields.
 */
package com.garnonex.baize.data

data class SpiritPowerActionResponse(
    val alreadyCheckedIn: Boolean? = null,
    val item: SpiritDewItem? = null,
    val usedItemId: String? = null,
    val spiritPower: UserSpiritPower,
)
