/*
 * Holds one diary entry in wire form. Every field is nullable with a null default, so any subset
 * of values still constructs an entry.
 */
package com.garnonex.baize.data

/**
 * The marker flag has a JVM-transient backing field and defaults to false.
 */
data class DiaryWireItem(
    val id: String? = null,
    val revision: Int? = null,
    val date: String? = null,
    val title: String? = null,
    val previewSummary: String? = null,
    val primaryEmotion: String? = null,
    val generatedAt: String? = null,
    val stableAt: String? = null,
    val status: String? = null,
    val traceCount: Int? = null,
    val summary: String? = null,
    val bodyParagraphs: List<String>? = null,
    val baizeNote: String? = null,
    val dialogueCount: Int? = null,
    @Transient
    val v2FieldMarkerPresent: Boolean = false,
)
