/*
 * Describes one selected date's state in wire form, covering draft text, timing, the linked diary
 * and a public error; every field defaults to null.
 */
package com.garnonex.baize.data

data class DiaryWireSelectedState(
    val date: String? = null,
    val status: String? = null,
    val traceCount: Int? = null,
    val updatedAt: String? = null,
    val statusText: String? = null,
    val draftTitle: String? = null,
    val draftSummary: String? = null,
    val stableExpectedAt: String? = null,
    val diaryId: String? = null,
    val revision: Int? = null,
    val stableAt: String? = null,
    val publicErrorMessage: String? = null,
)
