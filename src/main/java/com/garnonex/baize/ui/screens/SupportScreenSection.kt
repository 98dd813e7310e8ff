/*
 * Renders the support ticket form: a header with a support icon and contact address, a category
 * picker, subject and message fields, and a submit button. The section owns no form state except
 * whether the dropdown is open; every other value arrives as a caller-owned MutableState or a
 * precomputed value, and the section only reads and writes them. Editing a field clears the
 * previous submit result. A tap on submit rebuilds the submission from the current field values,
 * marks the form as submitting, and hands all states to submitSupportTicket in a coroutine on the
 * given scope.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SupportTicket
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeField
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.SupportTicketContract
import com.garnonex.baize.ui.SupportTicketLoadGeneration
import com.garnonex.baize.ui.SupportTicketSubmission
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The errors and pendingSubmission are plain values computed by the caller for this composition,
 * while the MutableState fields are shared with the caller. Writes to them are therefore seen
 * outside this section.
 */
internal class SupportScreenSection(
    private val subjectError: String?,
    private val messageError: String?,
    private val pendingSubmission: SupportTicketSubmission?,
    private val selectedDevice: BaizeDevice?,
    private val scope: CoroutineScope,
    private val accountId: String?,
    private val viewModel: BaizeViewModel,
    private val accountScope: MembershipRequestScope,
    private val ticketLoadGeneration: SupportTicketLoadGeneration,
    private val submitting: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val subject: MutableState<String>,
    private val submitMessage: MutableState<String?>,
    private val submitSucceeded: MutableState<Boolean?>,
    private val message: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val ticketsLoading: MutableState<Boolean>,
    private val ticketsError: MutableState<String?>,
    private val tickets: MutableState<List<SupportTicket>>
) {
    /**
     * As an operator, the instance is called like a composable function, for example
     * SupportScreenSection(...)().
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                BaizeIcon(
                    SemanticIconId.Support,
                    color = secondaryDeepBlue,
                    size = 17.dp
                )
                Text(
                    "support@mail.example",
                    color = secondaryDeepBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The open or closed state of the menu is remembered locally and is not hoisted, so it
            // is lost when the section leaves composition.
            var menuExpanded by remember { mutableStateOf(false) }
            Box {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(enabled = !submitting.value) { menuExpanded = true }
                        .testTag("support-category"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "问题类型",
                        color = secondaryInk,
                        fontSize = 17.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // This shows the label of the category whose id matches category.value. If no
                    // category matches, as with an id absent from
                    // SupportTicketContract.categories, firstOrNull returns null and the text is
                    // empty.
                    Text(
                        SupportTicketContract.categories
                            .firstOrNull { it.id == category.value }
                            ?.label
                            .orEmpty(),
                        color = secondaryDeepBlue,
                        fontSize = 17.sp
                    )
                    BaizeIcon(
                        SemanticIconId.Chevron,
                        color = secondaryDeepBlue,
                        size = 14.dp
                    )
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false }
                ) {
                    // Items are also disabled while submitting, in case the menu was already open
                    // when submission began.
                    SupportTicketContract.categories.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label) },
                            onClick = {
                                category.value = option.id
                                menuExpanded = false
                            },
                            enabled = !submitting.value
                        )
                    }
                }
            }
            // Any edit clears submitMessage and submitSucceeded, so an earlier success or failure
            // note does not stay under changed text.
            BaizeField(
                subject.value,
                { subject.value = it; submitMessage.value = null; submitSucceeded.value = null },
                "问题标题",
                Modifier.testTag("support-subject"),
                "问题标题",
                subjectError,
                enabled = !submitting.value,
                isError = subjectError != null,
                showLabel = false,
                placeholderColor = secondaryMuted.copy(alpha = .8f)
            )
            // The field grows from 4 to 8 visible lines. The error text and error colour both come
            // from messageError being non-null.
            BaizeField(
                message.value,
                { message.value = it; submitMessage.value = null; submitSucceeded.value = null },
                "问题详情",
                Modifier.fillMaxWidth().testTag("support-message"),
                "请描述现象、发生时间和已尝试操作",
                messageError,
                singleLine = false,
                minLines = 4,
                maxLines = 8,
                enabled = !submitting.value,
                isError = messageError != null,
                showLabel = false,
                placeholderColor = secondaryMuted.copy(alpha = .8f)
            )
            // The button is enabled only when no request is in flight and the caller produced a
            // pendingSubmission. The second argument shows the in-progress state.
            BaizePrimaryAction(
                "提交售后工单",
                submitting.value,
                !submitting.value && pendingSubmission != null
            ) {
                // The submission is rebuilt from the live field values instead of reusing
                // pendingSubmission. If the contract returns null, the tap does nothing and no
                // state is touched.
                val submission = SupportTicketContract.submission(
                    category.value, subject.value, message.value
                ) ?: return@BaizePrimaryAction
                // The device id is read before launching, so the ticket is tied to the device
                // selected at the moment of the tap even if the selection changes while the
                // coroutine runs. With no device selected the id is empty.
                val deviceId = selectedDevice?.id.orEmpty()
                // The flag is set synchronously, before the coroutine starts, so the next
                // recomposition already disables the menu, the fields and the button.
                submitting.value = true
                // Clearing both result states here keeps an earlier outcome from showing while the
                // new request runs.
                submitMessage.value = null
                submitSucceeded.value = null
                scope.launch {
                    // Nothing in this section sets submitting back to false. The flag is handed to
                    // submitSupportTicket together with the form, result and ticket-list states,
                    // the load generation and the scope.
                    submitSupportTicket(
                        viewModel, submission, deviceId, accountScope, accountId,
                        category, subject, message, submitMessage, submitSucceeded, showForm,
                        ticketLoadGeneration, scope, ticketsLoading, ticketsError, tickets, submitting
                    )
                }
            }
        }
    }

}
