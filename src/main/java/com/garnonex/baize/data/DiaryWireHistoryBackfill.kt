/*
 * Carries history backfill progress in wire form; every field may be absent.
 */
package com.garnonex.baize.data

data class DiaryWireHistoryBackfill(
    val status: String? = null,
    val statusText: String? = null,
    val completedCount: Int? = null,
    val totalCount: Int? = null
)
