/*
 * Models the selected diary day as a closed set of states, so a when over DiarySelectedState can
 * be exhaustive without an else branch; each variant carries only the fields its case needs, and
 * all of them share date.
 */
package com.garnonex.baize.data

sealed interface DiarySelectedState {
    /**
     * Null only in NeutralEmpty and possibly in Error; every other variant requires a non-null
     * date.
     */
    val date: String?

    data object NeutralEmpty : DiarySelectedState {
        override val date: String? = null
    }

    data class Collecting(
        override val date: String,
        val traceCount: Int,
        val updatedAt: String,
        val statusText: String,
    ) : DiarySelectedState

    data class BedtimeDraft(
        override val date: String,
        val traceCount: Int,
        val updatedAt: String,
        val statusText: String,
        val draftTitle: String,
        val draftSummary: String,
        val stableExpectedAt: String,
    ) : DiarySelectedState

    data class Processing(
        override val date: String,
        val traceCount: Int,
        val updatedAt: String,
        val statusText: String,
    ) : DiarySelectedState

    data class Stable(
        override val date: String,
        val traceCount: Int,
        val updatedAt: String,
        val statusText: String,
        val diaryId: String,
        val revision: Int,
        val stableAt: String,
    ) : DiarySelectedState

    /**
     * Unlike Stable, it carries no trace count, status text or revision, only a diary id and
     * generatedAt.
     */
    data class LegacyStable(
        override val date: String,
        val diaryId: String,
        val generatedAt: String,
    ) : DiarySelectedState

    data class QuietDay(
        override val date: String,
        val traceCount: Int,
        val updatedAt: String,
        val statusText: String,
    ) : DiarySelectedState

    /**
     * Its count, time and status default to null, so Error(date, message) can be built without
     * them.
     */
    data class Error(
        override val date: String?,
        val publicMessage: String,
        val traceCount: Int? = null,
        val updatedAt: String? = null,
        val statusText: String? = null,
    ) : DiarySelectedState
}
