package com.garnonex.baize.data

/**
 * Response wrapper holding the account's support tickets under a single items field.
 */
data class SupportTicketListResponse(val items: List<SupportTicket>)
