/*
 * Holds the same inputs as the plain refresh action and, when invoked with no arguments, forwards
 * them to refreshSupportTickets. A retry therefore takes exactly the same refresh path as a normal
 * load.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SupportTicket
import com.garnonex.baize.ui.SupportTicketLoadGeneration
import kotlinx.coroutines.CoroutineScope

private class RetryTicketsRefreshAction(
    private val ticketLoadGeneration: SupportTicketLoadGeneration,
    private val scope: CoroutineScope,
    private val ticketsLoading: MutableState<Boolean>,
    private val ticketsError: MutableState<String?>,
    private val viewModel: BaizeViewModel,
    private val accountScope: MembershipRequestScope,
    private val accountId: String?,
    private val tickets: MutableState<List<SupportTicket>>,
) : () -> Unit {
    override operator fun invoke() {
        // Nothing extra happens on retry: the call is identical to a first attempt, with the
        // account id fixed when this object was built.
        refreshSupportTickets(ticketLoadGeneration, scope, ticketsLoading, ticketsError, viewModel, accountScope, accountId, tickets)
    }
}
