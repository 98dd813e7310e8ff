package com.garnonex.baize.data

/**
 * Response wrapper holding the spirit dew items under a single items field.
 */
data class SpiritPowerItemListResponse(val items: List<SpiritDewItem>)
