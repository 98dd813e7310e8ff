/*
 * Holds trimmed subject and message plus the raw inputs that shouldClearForm compares against.
 */
package com.garnonex.baize.ui

internal data class SupportTicketSubmission(
    val category: String,
    val subject: String,
    val message: String,
    internal val sourceSubject: String,
    internal val sourceMessage: String,
)
