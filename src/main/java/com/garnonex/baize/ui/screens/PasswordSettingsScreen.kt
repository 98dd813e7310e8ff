/*
 * Collects the old, new and confirmation passwords in screen-local state and passes all three to
 * the view model's updatePassword when save is pressed. The old-password field appears only when
 * the signed-in user has a password. The save action stays disabled until every shown field is
 * non-empty. The loading flag and error text come from the view model's shared state.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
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
import com.garnonex.baize.ui.BaizePasswordField
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue

/** Changes the password; on success the view model signs out, so the new password is used to sign in again. */
@Composable
fun PasswordSettingsScreen(viewModel: BaizeViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // A null user and a null hasPassword both count as having a password. Only an explicit false
    // hides the old-password field and drops it from the enabled check.
    val hasPassword = state.user?.hasPassword != false
    DetailPage("密码设置", onBack) {
        GlassPanel(Modifier.fillMaxWidth()) {
            if (hasPassword) {
                BaizePasswordField(oldPassword, { oldPassword = it }, "原密码", modifier = Modifier.testTag("password-old"))
            }
            BaizePasswordField(newPassword, { newPassword = it }, "新密码", modifier = Modifier.testTag("password-new"))
            BaizePasswordField(confirmPassword, { confirmPassword = it }, "确认新密码", modifier = Modifier.testTag("password-confirm"))
            // The error text comes from the view model's shared state rather than from anything
            // this form tracks.
            state.error?.let { Text(it, Modifier.testTag("password-error"), color = secondaryDeepBlue, fontSize = 13.sp) }
            BaizePrimaryAction(
                "保存密码",
                state.loading,
                newPassword.isNotEmpty() && confirmPassword.isNotEmpty() && (!hasPassword || oldPassword.isNotEmpty()),
                Modifier.testTag("password-save"),
            ) {
                // The screen never compares the new and confirmation passwords itself. Both go to
                // updatePassword as typed.
                viewModel.updatePassword(oldPassword, newPassword, confirmPassword)
            }
        }
    }
}
