/*
 * Builds a composable lambda that draws a 48dp tappable square with a help icon centred in it.
 * Tapping sets the caller-owned state flag to true. Nothing here ever sets the flag back to false.
 * The caller decides what reading the flag shows and when it is cleared.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnonex.baize.ui.secondaryDeepBlue

/**
 * Help icon on the home screen that opens the spirit power explanation.
 */
internal fun HomeScreenPowerHelp(showSpiritPowerHelp: MutableState<Boolean>): @Composable () -> Unit = {
    Box(
        modifier = Modifier.size(48.dp)
            .clickable(role = Role.Button) { showSpiritPowerHelp.value = true }
            .semantics { contentDescription = "查看灵力值说明" },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description of its own because the enclosing box's semantics
        // already carries the label, so screen readers announce it once.
        Icon(
            imageVector = Icons.Rounded.HelpOutline,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = secondaryDeepBlue,
        )
    }
}
