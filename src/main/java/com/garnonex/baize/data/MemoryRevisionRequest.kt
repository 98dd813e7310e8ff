/*
 * Wraps one expected revision string for a memory revision request.
 */
package com.garnonex.baize.data

data class MemoryRevisionRequest(val expectedRevision: String)
