package com.garnonex.baize.data

import com.google.gson.JsonObject

/**
 * One page of spirit power events; nextCursor asks for the page after it.
 */
data class SpiritPowerEventListResponse(
    val items: List<JsonObject>,
    val nextCursor: String? = null,
)
