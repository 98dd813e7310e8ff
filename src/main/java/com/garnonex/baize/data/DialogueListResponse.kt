/*
 * Wraps a page of dialogues with an optional cursor, null by default.
 */
package com.garnonex.baize.data

data class DialogueListResponse(val items: List<BaizeDialogue>, val nextCursor: String? = null)
