/*
 * Submits one support ticket from a snapshot of the form and applies the outcome to Compose
 * states. submitSupportTicket builds a SupportSubmitAction and runs it at once in the caller's
 * coroutine, passing the given scope. The action checks the account before and after the network
 * call. It then records a result message and a success flag. On success it may clear the form,
 * hides it and starts a ticket refresh. It ends by setting submitting to false.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SupportTicket
import com.garnonex.baize.ui.SupportTicketContract
import com.garnonex.baize.ui.SupportTicketLoadGeneration
import com.garnonex.baize.ui.SupportTicketSubmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class SupportSubmitAction(
    private val viewModel: BaizeViewModel,
    private val submitted: SupportTicketSubmission,
    private val submittedDeviceId: String,
    private val accountScope: MembershipRequestScope,
    private val accountId: String?,
    private val category: MutableState<String>,
    private val subject: MutableState<String>,
    private val message: MutableState<String>,
    private val submitMessage: MutableState<String?>,
    private val submitSucceeded: MutableState<Boolean?>,
    private val showForm: MutableState<Boolean>,
    private val ticketLoadGeneration: SupportTicketLoadGeneration,
    private val scope: CoroutineScope,
    private val ticketsLoading: MutableState<Boolean>,
    private val ticketsError: MutableState<String?>,
    private val tickets: MutableState<List<SupportTicket>>,
    private val submitting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // When isSupportAccountCurrent reports false, no request is sent and none of the states
        // are touched.
        if (!isSupportAccountCurrent(accountId, viewModel, accountScope)) return
        val result = try {
            Result.success(viewModel.api.createSupportTicket(submitted.category, submitted.subject, submitted.message, submittedDeviceId, accountScope))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // The account may have changed while the request was in flight.
        if (!isSupportAccountCurrent(accountId, viewModel, accountScope)) return
        if (result.isSuccess) {
            // Subject and message are cleared only when shouldClearForm accepts the current field
            // values against the submitted snapshot; the category is never reset here.
            if (SupportTicketContract.shouldClearForm(category.value, subject.value, message.value, submitted)) {
                subject.value = ""
                message.value = ""
            }
            submitMessage.value = "已提交，我们会尽快处理"
            submitSucceeded.value = true
            showForm.value = false
            // Reloads the list with the same account id and scope so the new ticket can appear;
            // the refresh uses the stored scope, not the coroutineScope parameter.
            refreshSupportTickets(ticketLoadGeneration, scope, ticketsLoading, ticketsError, viewModel, accountScope, accountId, tickets)
        }
        result.exceptionOrNull()?.let {
            // A null or blank exception message falls back to the generic retry text; for example,
            // an exception with message " " shows that text.
            val rawMessage = it.message?.takeIf(String::isNotBlank) ?: "提交失败，请稍后重试"
            submitMessage.value = rawMessage
            submitSucceeded.value = false
        }
        // Reached after both success and failure, once the second account check has passed.
        submitting.value = false
    }
}

/** Sends the ticket for the form's snapshot and reports through the given states (see SupportSubmitAction). */
internal suspend fun submitSupportTicket(
    viewModel: BaizeViewModel,
    submitted: SupportTicketSubmission,
    submittedDeviceId: String,
    accountScope: MembershipRequestScope,
    accountId: String?,
    category: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    submitMessage: MutableState<String?>,
    submitSucceeded: MutableState<Boolean?>,
    showForm: MutableState<Boolean>,
    ticketLoadGeneration: SupportTicketLoadGeneration,
    scope: CoroutineScope,
    ticketsLoading: MutableState<Boolean>,
    ticketsError: MutableState<String?>,
    tickets: MutableState<List<SupportTicket>>,
    submitting: MutableState<Boolean>,
) = SupportSubmitAction(
    viewModel, submitted, submittedDeviceId, accountScope, accountId, category, subject, message, submitMessage,
    submitSucceeded, showForm, ticketLoadGeneration, scope, ticketsLoading, ticketsError, tickets, submitting,
)(scope)
