/*
 * Shows a three-step provisioning progress panel: a step index is derived from the snapshot's
 * state and identity, and that index drives a segmented bar, a title and a description.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.deepBlue
import com.garnonex.baize.ui.theme.ink
import com.garnonex.baize.ui.theme.muted
import com.garnonex.baize.ui.theme.softBlue

@Composable
fun NetworkConfigurationProgress(
    provisioning: BlufiProvisioningSnapshot,
    supportsInternetCheck: Boolean,
) {
    // SUCCESS is checked first, so a finished snapshot shows step 2 even when identity is null;
    // otherwise a null identity gives step 0 and any identity gives step 1.
    val activeStep = if (provisioning.state == BlufiProvisioningState.SUCCESS) 2 else if (provisioning.identity == null) 0 else 1
    // Only the final step's title depends on supportsInternetCheck; the step 2 description is the
    // same either way.
    val title = when (activeStep) {
        0 -> "连接幼灵"
        1 -> "配置网络"
        else -> if (supportsInternetCheck) "配置完成" else "连接服务"
    }
    val description = when (activeStep) {
        0 -> "通过蓝牙发现并安全连接设备"
        1 -> "把家庭 2.4GHz Wi-Fi 提交给设备"
        else -> "连接服务后即可继续陪伴，账号绑定保持不变"
    }
    GlassPanel(Modifier.fillMaxWidth().testTag("network-progress")) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The whole bar carries one accessibility description built from the 1-based step
            // number and the title, so activeStep 1 reads as step 2 of 3.
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "配置网络，第 ${activeStep + 1} 步，共 3 步，$title" },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Segments up to and including activeStep are filled deepBlue and the rest
                // softBlue; at activeStep 1, segments 0 and 1 are dark and segment 2 is light.
                repeat(3) { step ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(5.dp)
                            .background(if (step <= activeStep) deepBlue else softBlue, RoundedCornerShape(50)),
                    )
                }
            }
            Text(title, color = ink, fontSize = BaizeUi.sectionTitle, fontWeight = FontWeight.Medium)
            Text(description, color = muted, fontSize = BaizeUi.body)
        }
    }
}
