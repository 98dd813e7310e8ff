package com.garnonex.baize.data

/**
 * One support ticket as the server lists it; operatorReply stays null until staff answer.
 */
data class SupportTicket(
    val id: String,
    val subject: String,
    val message: String,
    val status: String,
    val operatorReply: String? = null,
    val updatedAt: String,
)
