/*
 * Shows an export row on the privacy screen, with any export error written underneath. Tapping the
 * row starts a coroutine. It runs an AccountOperation with the current user id, the
 * membership-scope capture and the export call. A result is used only if the operation is still
 * current afterwards. On success the operation and its data are stored in pendingExport, and the
 * document-creation picker opens with a suggested file name. On failure the message goes into
 * exportMessage, which this composable reads to show feedback.
 */
package com.garnonex.baize.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.PendingAccountExport
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.MenuRow
import com.garnonex.baize.ui.SecondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Export entry of the privacy screen: builds the data file and hands it to the document picker. */
internal class PrivacyExportContent(
    private val accountId: String,
    private val accountScope: MembershipRequestScope,
    private val scope: CoroutineScope,
    private val viewModel: BaizeViewModel,
    private val pendingExport: MutableState<PendingAccountExport?>,
    private val createExportDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val exportMessage: MutableState<String?>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            MenuRow(
                BaizeIconSymbol.Link,
                "导出我的数据",
                "生成 JSON 数据文件并安全保存",
                modifier = Modifier.testTag("privacy-export"),
            ) {
                // The operation is built at tap time from this account id and scope, so the later
                // isCurrent check measures against the state the export started from.
                val operation = AccountOperation(accountId, accountScope)
                scope.launch {
                    val result = try {
                        Result.success(
                            operation.execute(
                                { viewModel.state.value.user?.id },
                                viewModel.api::captureMembershipScope,
                                viewModel.api::exportAccountData,
                            )
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops, instead of being turned
                        // into a failure message.
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                    // The user is read again after the suspending export, because the state may
                    // have changed while it ran.
                    val user = viewModel.state.value.user
                    // Drop the result if the account or membership changed while exporting.
                    if (!operation.isCurrent(user?.id, viewModel.api.captureMembershipScope())) return@launch
                    result.onSuccess {
                        // This is set before the picker opens, because the launcher's result is
                        // only a Uri, and the data to write must already be waiting.
                        pendingExport.value = PendingAccountExport(operation, it)
                        createExportDocument.launch("shanhai-youling-data.json")
                    }.onFailure { exportMessage.value = it.message ?: "导出失败" }
                }
            }
            // Reading the MutableState here makes the row recompose when a new message is set.
            exportMessage.value?.let {
                Text(
                    it,
                    Modifier.testTag("privacy-export-feedback"),
                    color = SecondaryMuted,
                    fontSize = BaizeUi.supporting,
                )
            }
        }
    }
}
