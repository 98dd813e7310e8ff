package com.garnonex.baize.data

/**
 * New content for a memory, with the revision the client last saw so a stale edit is rejected.
 */
data class UpdateMemoryRequest(
    val content: String,
    val expectedRevision: String,
)
