package com.garnonex.baize.ui

/**
 * id is the value sent with a ticket; label is what the category menu shows.
 */
internal data class SupportTicketCategory(
    val id: String,
    val label: String,
)
