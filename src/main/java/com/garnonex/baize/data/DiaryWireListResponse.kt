/*
 * Bundles diary entries with an optional cursor, selected-day state and backfill data, all
 * nullable.
 */
package com.garnonex.baize.data

data class DiaryWireListResponse(
    val items: List<DiaryWireItem>? = null,
    val nextCursor: String? = null,
    val selectedState: DiaryWireSelectedState? = null,
    val historyBackfill: DiaryWireHistoryBackfill? = null,
)
