/*
 * A stored memory entry: required id, type, content and timestamp, plus optional metadata.
 */
package com.garnonex.baize.data

data class BaizeMemory(
    val id: String,
    val type: String,
    val content: String,
    val createdAt: String,
    val scope: String? = null,
    val importance: Int? = null,
    val confidence: Double? = null,
    val pinned: Boolean? = null,
    val source: String? = null,
    val revision: String? = null,
    val updatedAt: String? = null
) {
    /**
     * True only when revision is neither null nor empty.
     */
    val canManage: Boolean get() = !revision.isNullOrEmpty()
}
