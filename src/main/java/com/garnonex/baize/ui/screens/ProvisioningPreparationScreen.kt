/*
 * Shows the guide step before provisioning a 幼灵, telling the user to hold its button until the
 * indicator blinks, which means it is in 配网模式. The screen keeps no state of its own. Its content
 * comes only from its parameters, and its button just calls onNext, so moving to the next step is
 * left to the caller.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted

/**
 * isNetworkSetup and networkDeviceName are independent: a name with isNetworkSetup false still
 * shows the target line under the "添加幼灵" title.
 */
@Composable
fun ProvisioningPreparationScreen(
    isNetworkSetup: Boolean,
    onBack: () -> Unit,
    networkDeviceName: String? = null,
    onNext: () -> Unit,
) {
    // The title is "配置网络" when isNetworkSetup is true and "添加幼灵" otherwise; the body is the same
    // in both cases.
    DetailPage(
        if (isNetworkSetup) "配置网络" else "添加幼灵",
        onBack,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("provisioning-preparation"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null name drops the target line entirely, so the layout has one fewer item.
            if (networkDeviceName != null) {
                Text(
                    text = "为 $networkDeviceName 配置网络",
                    modifier = Modifier.testTag("network-target"),
                    color = secondaryMuted,
                    fontSize = 17.sp,
                )
            }
            Text(
                text = "让幼灵进入配网模式",
                color = secondaryInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            GlassPanel(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "长按幼灵的按键，等待指示灯开始闪烁。",
                    color = secondaryInk,
                    fontSize = 18.sp,
                )
            }
            GlassPanel(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "闪烁表示已进入配网模式；保持靠近手机",
                    color = secondaryInk,
                    fontSize = 18.sp,
                )
            }
            // The button has no enabled condition, so the user can continue whether or not the
            // device is blinking yet.
            Text(
                text = "如果幼灵已处于配网模式，可直接继续。",
                color = secondaryMuted,
                fontSize = 15.sp,
            )
            // The minimum height of 48dp keeps the tap target usable, and the test tag lets tests
            // drive this step.
            Button(
                onClick = onNext,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("provisioning-guide-next"),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = secondaryDeepBlue),
            ) {
                Text("下一步")
            }
        }
    }
}
