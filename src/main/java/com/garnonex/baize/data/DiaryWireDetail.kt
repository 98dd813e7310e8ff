/*
 * Holds one diary entry's detail in wire form, with every field nullable and defaulting to null,
 * so a partial payload still builds an instance.
 */
package com.garnonex.baize.data

data class DiaryWireDetail(
    val id: String? = null,
    val revision: Int? = null,
    val date: String? = null,
    val title: String? = null,
    val previewSummary: String? = null,
    val bodyParagraphs: List<String>? = null,
    val baizeNote: String? = null,
    val primaryEmotion: String? = null,
    val generatedAt: String? = null,
    val stableAt: String? = null,
    val status: String? = null,
    val traceCount: Int? = null,
    val summary: String? = null,
    @Transient
    val v2FieldMarkerPresent: Boolean = false
)
