/*
 * Draws the right chevron for stepping to the next dated entry; when canMoveForward is false the
 * icon stays visible but uses the muted color at 35% alpha, so only its tint signals the disabled
 * state.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted

@Composable
internal fun ForwardIcon(canMoveForward: Boolean) {
    Icon(
        Icons.Rounded.ChevronRight,
        contentDescription = "下一条有记录的日期",
        tint = if (canMoveForward) secondaryDeepBlue else secondaryMuted.copy(alpha = 0.35f)
    )
}
