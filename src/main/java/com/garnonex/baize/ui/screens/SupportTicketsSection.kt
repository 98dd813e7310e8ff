/*
 * Renders the support ticket area from state the caller owns. The composable reads the loading
 * flag, ticket list and error text, and writes only the selected ticket. A when block picks one of
 * four views: a spinner, an error with a retry button, an empty notice, or the ticket list. Both
 * retry buttons pass the same generation, scope, model, account values and state holders to
 * refreshSupportTickets. Tapping a row stores that ticket in selectedTicketState for the caller to
 * act on.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SupportTicket
import com.garnonex.baize.ui.SupportTicketContract
import com.garnonex.baize.ui.SupportTicketLoadGeneration
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SupportTicketsSection(
    generation: SupportTicketLoadGeneration,
    scope: CoroutineScope,
    model: BaizeViewModel,
    accountScope: MembershipRequestScope,
    accountId: String,
    ticketsLoadingState: MutableState<Boolean>,
    ticketsState: MutableState<List<SupportTicket>>,
    ticketsErrorState: MutableState<String?>,
    selectedTicketState: MutableState<SupportTicket?>,
) {
    // Reading each value here during composition subscribes this composable to the three states,
    // so it recomposes whenever a load changes any of them.
    val isLoading = ticketsLoadingState.value
    val tickets = ticketsState.value
    val error = ticketsErrorState.value
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Branch order matters. The spinner shows only while no tickets are listed, so a reload
        // with tickets already present falls through to the list and keeps them visible. An error
        // likewise fills the area only when the list is empty.
        when {
            isLoading && tickets.isEmpty() -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = secondaryDeepBlue,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = "正在加载工单",
                        color = secondaryMuted,
                        fontSize = 15.sp,
                    )
                }
            }

            // Reached only when not loading. The notice says the submission form can still be
            // filled in, so a failed load does not block a new ticket.
            error != null && tickets.isEmpty() -> {
                Text(
                    text = "工单暂时没有加载出来",
                    color = secondaryInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "请检查网络后重新加载，提交表单仍可正常填写。",
                    color = secondaryMuted,
                    fontSize = 12.sp,
                )
                // The click lambda is remembered, keyed on the values passed into the refresh, so
                // it is rebuilt only when one of those changes rather than on every recomposition.
                TextButton(
                    onClick = remember(generation, scope, model, accountScope, accountId) {
                        {
                            refreshSupportTickets(
                                generation, scope, ticketsLoadingState, ticketsErrorState,
                                model, accountScope, accountId, ticketsState,
                            )
                        }
                    },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .background(secondarySoftBlue, CircleShape),
                ) {
                    retryButtonContent()
                }
            }

            // Reached only when not loading and no error is set, so an empty list here means the
            // last load left no tickets to show.
            tickets.isEmpty() -> {
                Text(
                    text = "暂无工单",
                    color = secondaryMuted,
                    fontSize = 15.sp,
                )
            }

            else -> {
                // Tickets from an earlier load are still shown; offer a reload next to the stale notice.
                if (error != null) {
                    Text(
                        text = "部分工单可能不是最新",
                        color = secondaryMuted,
                        fontSize = 12.sp,
                    )
                    // Same refresh call and remember keys as the error branch, but drawn as a
                    // plain inline button above the existing rows instead of a filled pill.
                    TextButton(
                        onClick = remember(generation, scope, model, accountScope, accountId) {
                            {
                                refreshSupportTickets(
                                    generation, scope, ticketsLoadingState, ticketsErrorState,
                                    model, accountScope, accountId, ticketsState,
                                )
                            }
                        },
                    ) { refreshTicketsButtonContent() }
                }
                // Each row is tagged with its ticket id for tests, and its click lambda is
                // remembered per ticket and state holder. A tap only assigns the ticket to
                // selectedTicketState; nothing else in this composable reacts to it.
                tickets.forEachIndexed { index, ticket ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("support-ticket-${ticket.id}")
                            .clickable(
                                onClick = remember(selectedTicketState, ticket) {
                                    { selectedTicketState.value = ticket }
                                },
                            ),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(
                            text = ticket.subject,
                            color = secondaryInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The status label and the formatted update time share one muted line,
                        // joined by a middle dot.
                        Text(
                            text = "${SupportTicketContract.statusLabel(ticket.status)} · ${formatDialogueTimestamp(ticket.updatedAt)}",
                            color = secondaryMuted,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = ticket.message,
                            color = secondaryInk,
                            fontSize = 15.sp,
                        )
                        // The reply line appears only when operatorReply is non-null and has
                        // non-blank text. A null, empty or whitespace-only reply draws nothing,
                        // and the row ends at the message.
                        ticket.operatorReply?.takeIf { it.isNotBlank() }?.let { reply ->
                            Text(
                                text = "客服回复：$reply",
                                color = secondaryDeepBlue,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    // Dividers go only between rows: with three tickets lastIndex is 2, so indexes
                    // 0 and 1 get a divider and the last row does not. With one ticket no divider
                    // is drawn.
                    if (index < ticketsState.value.lastIndex) {
                        HorizontalDivider(color = secondarySoftBlue)
                    }
                }
            }
        }
    }
}
