/*
 * Runs the help and after-sales page: a ticket submission form and the account's past tickets. All
 * form and list state is remembered per account id, so a change of account resets it. The
 * membership scope captured with the account goes with every ticket request. refreshSupportTickets
 * tags each load with a generation and drops results that are superseded or belong to an account
 * no longer current. The form section receives the same list holders and load generation as the
 * list section.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SupportTicket
import com.garnonex.baize.ui.BaizeSecondaryAction
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.SupportTicketContract
import com.garnonex.baize.ui.SupportTicketLoadGeneration
import com.garnonex.baize.ui.SupportTicketSubmission
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Label content for the reload button, held as a top-level value so the same lambda instance is
 * reused.
 */
internal val refreshTicketsButtonContent: @Composable RowScope.() -> Unit = {
    Text("重新加载", color = secondaryDeepBlue, fontSize = 15.sp)
}

/** True while the account and server scope captured for the support page are still signed in. */
internal fun isSupportAccountCurrent(
    accountId: String?,
    viewModel: BaizeViewModel,
    accountScope: MembershipRequestScope,
): Boolean = accountId != null &&
    viewModel.state.value.user?.id == accountId &&
    viewModel.api.captureMembershipScope() == accountScope

/** Loads the account's tickets; a result from a superseded load or another account is dropped. */
internal fun refreshSupportTickets(
    ticketLoadGeneration: SupportTicketLoadGeneration,
    scope: CoroutineScope,
    ticketsLoading: MutableState<Boolean>,
    ticketsError: MutableState<String?>,
    viewModel: BaizeViewModel,
    accountScope: MembershipRequestScope,
    accountId: String?,
    tickets: MutableState<List<SupportTicket>>,
) {
    // Taking a new generation before launching makes every earlier in-flight load stale.
    val generation = ticketLoadGeneration.next()
    ticketsLoading.value = true
    scope.launch {
        val result = try {
            Result.success(viewModel.api.supportTickets(accountScope))
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so cancelling the screen's scope ends the coroutine
            // instead of being reported as a load error.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A dropped result writes nothing, not even ticketsLoading. Example: load 1 starts, load 2
        // starts, then load 1 returns; isLatest(1) is false, so only load 2's tickets are shown.
        if (!ticketLoadGeneration.isLatest(generation) || !isSupportAccountCurrent(accountId, viewModel, accountScope)) return@launch
        result.onSuccess {
            tickets.value = it
            ticketsError.value = null
        }.onFailure { ticketsError.value = it.userMessage() }
        ticketsLoading.value = false
    }
}

@Composable
fun SupportScreen(viewModel: BaizeViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val accountId = state.user?.id
    // Captured when the account id changes. If the live scope later differs,
    // isSupportAccountCurrent turns false and the results of these requests are dropped.
    val accountScope = remember(accountId) { viewModel.api.captureMembershipScope() }
    val scope = rememberCoroutineScope()
    // Keyed on both values, so a new account or scope starts a fresh generation counter.
    val ticketLoadGeneration = remember(accountId, accountScope) { SupportTicketLoadGeneration() }
    val submitting = remember(accountId) { mutableStateOf(false) }
    val category = remember(accountId) { mutableStateOf(SupportTicketContract.categories.first().id) }
    val subject = remember(accountId) { mutableStateOf("") }
    val message = remember(accountId) { mutableStateOf("") }
    val submitMessage = remember(accountId) { mutableStateOf<String?>(null) }
    val submitSucceeded = remember(accountId) { mutableStateOf<Boolean?>(null) }
    val showForm = remember(accountId) { mutableStateOf(true) }
    val ticketsLoading = remember(accountId) { mutableStateOf(false) }
    val ticketsError = remember(accountId) { mutableStateOf<String?>(null) }
    val tickets = remember(accountId) { mutableStateOf(emptyList<SupportTicket>()) }
    val selectedTicket = remember(accountId) { mutableStateOf<SupportTicket?>(null) }
    // Loads the list on first composition and whenever the account or captured scope changes.
    // Nothing loads while signed out.
    LaunchedEffect(accountId, accountScope) {
        if (accountId != null) {
            refreshSupportTickets(ticketLoadGeneration, scope, ticketsLoading, ticketsError, viewModel, accountScope, accountId, tickets)
        }
    }
    // Recomputed on every recomposition from the current field values, as are the subject and
    // message errors passed below.
    val pendingSubmission: SupportTicketSubmission? =
        SupportTicketContract.submission(category.value, subject.value, message.value)
    DetailPage("帮助与售后", onBack) {
        GlassPanel(Modifier.fillMaxWidth()) {
            if (showForm.value) {
                SupportScreenSection(
                    SupportTicketContract.subjectError(subject.value),
                    SupportTicketContract.messageError(message.value),
                    pendingSubmission,
                    state.selectedDevice,
                    scope,
                    accountId,
                    viewModel,
                    accountScope,
                    ticketLoadGeneration,
                    submitting,
                    category,
                    subject,
                    submitMessage,
                    submitSucceeded,
                    message,
                    showForm,
                    ticketsLoading,
                    ticketsError,
                    tickets,
                )()
            } else {
                BaizeSecondaryAction("再提交一个问题", modifier = Modifier.testTag("support-new")) { showForm.value = true }
            }
            submitMessage.value?.let {
                Text(
                    it,
                    Modifier.testTag("support-submit-message"),
                    color = if (submitSucceeded.value == false) secondaryDeepBlue else secondaryMuted,
                    fontSize = 13.sp,
                )
            }
        }
        GlassPanel(Modifier.fillMaxWidth()) {
            if (accountId != null) {
                SupportTicketsSection(
                    ticketLoadGeneration, scope, viewModel, accountScope, accountId,
                    ticketsLoading, tickets, ticketsError, selectedTicket,
                )
            }
        }
    }
}
