/*
 * Immutable value holding one diary entry in full, with its body split into paragraphs.
 */
package com.garnonex.baize.data

/**
 * The revision and stableAt fields may be null, and legacyCompatible is false unless it is set.
 */
data class DiaryDetail(
    val id: String,
    val revision: Int?,
    val date: String,
    val title: String,
    val bodyParagraphs: List<String>,
    val baizeNote: String,
    val primaryEmotion: String,
    val generatedAt: String,
    val stableAt: String?,
    val traceCount: Int,
    val legacyCompatible: Boolean = false,
)
