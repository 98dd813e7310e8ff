/*
 * Carries the fields for creating a memory; a memory is unpinned unless pinned is set.
 */
package com.garnonex.baize.data

data class CreateMemoryRequest(
    val content: String,
    val type: String,
    val scope: String,
    val pinned: Boolean = false,
)
