/*
 * Lists account actions. Profile and password rows navigate by route name through onOpenDetail,
 * and the delete row opens a confirmation dialog that calls the view model's deleteAccount. Row
 * subtitles and any error come from the collected view model state.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.MenuRow
import com.garnonex.baize.ui.secondaryDeepBlue

/** Account and security: opens "profile-edit" and "password" through onOpenDetail, and deletes the account. */
@Composable
fun AccountSecurityScreen(
    viewModel: BaizeViewModel,
    onOpenDetail: (String) -> Unit,
    onBack: () -> Unit,
) {
    // State supplies the row subtitles, the error line and the loading flag that disables
    // confirmation.
    val state by viewModel.state.collectAsState()
    // Dialog visibility is local to this composition and is not kept in the view model.
    var confirmDelete by remember { mutableStateOf(false) }
    DetailPage("账号与安全", onBack) {
        GlassPanel(Modifier.fillMaxWidth()) {
            MenuRow(BaizeIconSymbol.Profile, "个人资料", state.user?.displayName, Modifier.testTag("account-profile")) {
                onOpenDetail("profile-edit")
            }
            MenuRow(BaizeIconSymbol.Lock, "密码设置", state.user?.maskedPhone, Modifier.testTag("account-password")) {
                onOpenDetail("password")
            }
            MenuRow(BaizeIconSymbol.Close, "注销账号", "删除账号及其数据，无法恢复", Modifier.testTag("account-delete")) {
                confirmDelete = true
            }
            // The error line shows the view model's shared error, so it also shows errors raised
            // by other actions on that state.
            state.error?.let { Text(it, Modifier.testTag("account-error"), color = secondaryDeepBlue, fontSize = 13.sp) }
        }
    }
    // The confirm button hides the dialog before calling deleteAccount. It is disabled while
    // state.loading is true, which blocks a second request during one in progress. Dismissing, by
    // tapping outside or pressing cancel, only hides the dialog.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("注销账号") },
            text = { Text("注销后账号及其数据将被删除，且无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        viewModel.deleteAccount()
                    },
                    enabled = !state.loading,
                    modifier = Modifier.testTag("account-delete-confirm"),
                ) { Text("确认注销") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}
