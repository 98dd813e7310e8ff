/*
 * Shows a fixed about page: the app name and a version string written into the code, inside a
 * glass panel under the detail page header.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted

@Composable
fun AboutScreen(onBack: () -> Unit) {
    DetailPage("关于白泽", onBack) {
        // The test tag lets UI tests find the panel.
        GlassPanel(Modifier.fillMaxWidth().testTag("about-panel")) {
            // The name is at 20sp, above the smaller 14sp version line.
            Text("白泽", color = secondaryInk, fontSize = 20.sp)
            // The version the app reports with its telemetry.
            Text("版本 0.1.8", color = secondaryMuted, fontSize = 14.sp)
        }
    }
}
