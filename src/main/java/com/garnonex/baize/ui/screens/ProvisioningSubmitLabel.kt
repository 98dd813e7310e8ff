/*
 * Renders the text of the provisioning submit button from the snapshot's current state.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState

@Composable
internal fun RowScope.ProvisioningSubmitLabel(
    provisioning: BlufiProvisioningSnapshot,
) {
    // Only BlufiProvisioningState.SUBMITTING selects the first label, and every other state value
    // shows the second.
    Text(text = if (provisioning.state == BlufiProvisioningState.SUBMITTING) "提交中" else "提交配网")
}
