/*
 * Lets the signed-in account export its data to a JSON file the user picks. PrivacyExportContent
 * receives the pending-export holder and the picker launcher. The picker's callback takes that
 * pending export, writes its data to the chosen file and sets a result message. The pending
 * export, the message and the captured membership scope are all remembered per account id, so a
 * change of account resets them.
 */
package com.garnonex.baize.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.PendingAccountExport
import com.garnonex.baize.ui.GlassPanel

@Composable
fun PrivacyScreen(viewModel: BaizeViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val accountId = state.user?.id
    // Recomputed only when the account id changes. It is the scope snapshot handed to the export
    // content.
    val accountScope = remember(accountId) { viewModel.api.captureMembershipScope() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val pendingExport = remember(accountId) { mutableStateOf<PendingAccountExport?>(null) }
    val exportMessage = remember(accountId) { mutableStateOf<String?>(null) }
    // Writes the exported data to the file the user picked, only for the account that exported it.
    val createExportDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val export = pendingExport.value
        // Cleared before the checks below. A cancelled pick or a null result still discards the
        // pending export, so it cannot be reused by a later pick.
        pendingExport.value = null
        // dataFor receives the account id and membership scope current when the picker returns,
        // not those captured at composition. A null result skips the write.
        val data = export?.dataFor(viewModel.state.value.user?.id, viewModel.api.captureMembershipScope())
        if (uri == null || data == null) return@rememberLauncherForActivityResult
        // Any failure opening or writing the stream, including a null stream reaching the !!,
        // becomes the failure message instead of an exception.
        exportMessage.value = runCatching {
            context.contentResolver.openOutputStream(uri)!!.use { it.write(data.toByteArray()) }
            "数据已导出"
        }.getOrElse { "保存失败，请重试" }
    }
    DetailPage("隐私与数据", onBack) {
        GlassPanel(Modifier.fillMaxWidth()) {
            // Nothing is shown while no user is signed in.
            if (accountId != null) {
                PrivacyExportContent(
                    accountId, accountScope, scope, viewModel, pendingExport, createExportDocument, exportMessage,
                ).Content()
            }
        }
    }
}
