/*
 * Carries the status of a history backfill, and either progress count may be null.
 */
package com.garnonex.baize.data

data class DiaryHistoryBackfill(
    val status: String,
    val statusText: String,
    val completedCount: Int?,
    val totalCount: Int?,
)
