/*
 * Holds the short form of a diary entry, with a preview summary in place of the body paragraphs.
 */
package com.garnonex.baize.data

data class DiaryListItem(
    val id: String,
    val revision: Int?,
    val date: String,
    val title: String,
    val previewSummary: String,
    val primaryEmotion: String,
    val generatedAt: String,
    val stableAt: String?,
    val legacyCompatible: Boolean = false,
)
