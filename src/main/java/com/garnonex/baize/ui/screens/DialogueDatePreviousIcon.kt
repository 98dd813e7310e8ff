/*
 * Left-chevron counterpart of ForwardIcon with the same tint rule: deep blue when moving back is
 * possible, otherwise the muted color at 35% alpha; the icon itself handles no clicks.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted

/** Backward/ForwardIcon — date switching affordances */
@Composable
internal fun BackwardIcon(canMoveBackward: Boolean) {
    Icon(
        Icons.Rounded.ChevronLeft,
        contentDescription = "上一条有记录的日期",
        tint = if (canMoveBackward) secondaryDeepBlue else secondaryMuted.copy(alpha = 0.35f)
    )
}
