/*
 * Shows the panel for when the protection state could not be confirmed. It has a heading that
 * depends on the loading flag, followed by either a spinner or an explanatory line with a retry
 * button. The retry blanks both PIN holders and launches controller.refresh in the given scope.
 * The page state's loading flag then decides which branch is rendered.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.MinorModeController
import com.garnonex.baize.data.MinorModePageState
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MinorModeRefreshContent(
    pin: MutableState<String>,
    confirmation: MutableState<String>,
    work: CoroutineScope,
    controller: MinorModeController,
    state: State<MinorModePageState>
) {
    Text(
        text = if (pageState(state).loading) {
            "正在确认保护状态"
        } else {
            "暂时无法确认保护状态"
        }, color = secondaryInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
    )
    // While loading, the retry button is not composed at all, so no second refresh can be started
    // from this panel.
    if (pageState(state).loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp), color = secondaryDeepBlue, strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "联网后重新确认，当前不会更改已有保护设置。",
            color = secondaryMuted,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
        // The lambda is keyed on the holders, the scope and the controller, so it is rebuilt if
        // any of them changes.
        val onRefresh: () -> Unit = remember(pin, confirmation, work, controller) {
            {
                // Blanking the holders first discards any half-entered digits before the state is
                // checked again.
                writePin(pin, "")
                writeConfirmation(confirmation, "")
                work.launch { controller.refresh() }
            }
        }
        ProtectionAction(
            title = "重新确认状态", loading = false, enabled = true, modifier = Modifier.testTag(
                "minor-mode-refresh"
            ), onClick = onRefresh
        )
    }
}
