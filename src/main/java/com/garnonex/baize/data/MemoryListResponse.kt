/*
 * One page of memories, with an optional cursor for the next page.
 */
package com.garnonex.baize.data

data class MemoryListResponse(
    val items: List<BaizeMemory>,
    val nextCursor: String? = null,
    val representation: String? = null,
)
