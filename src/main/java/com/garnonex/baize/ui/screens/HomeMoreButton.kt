/*
 * Draws a round, tappable menu button that shows a "more" icon when closed and a close icon when
 * open, with an optional dot on its corner. The caller owns the open state and the click handler.
 * The button only reflects isOpen in its icon, its spoken label and its test tag.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.UpdateNoticeDot
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.theme.cloudBorder

@Composable
fun HomeMoreButton(
    isOpen: Boolean = false,
    showUpdateDot: Boolean = false,
    onClick: () -> Unit,
) {
    // The outer Box has no size of its own, so it wraps the 48 dp target and lets the dot align to
    // that target's top-right corner.
    Box(contentAlignment = Alignment.TopStart) {
        // size(48.dp) fixes the touch area at 48 dp square. mergeDescendants makes the icon inside
        // read as a single button carrying the label set below.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .size(48.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics(mergeDescendants = true) {
                    // The spoken label and the test tag both switch on isOpen, so screen readers
                    // and tests can tell the two states apart.
                    contentDescription = if (isOpen) "收起更多功能" else "更多功能"
                }
                .testTag(if (isOpen) "home-menu-close" else "home-menu-button"),
            contentAlignment = Alignment.Center,
        ) {
            // The 44 dp white disc leaves a 2 dp margin on each side inside the 48 dp target, and
            // taps on that margin still reach onClick.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(Color.White.copy(alpha = 0.92f), CircleShape)
                    .border(1.dp, cloudBorder, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (isOpen) {
                    BaizeIcon(BaizeIconSymbol.Close, color = secondaryInk, size = 18.dp)
                } else {
                    SharedAppIconView(
                        SharedAppIcon.More,
                        color = secondaryInk,
                        size = 22.dp,
                    )
                }
            }
        }
        if (showUpdateDot) {
            // align(TopEnd) followed by a 4 dp padding pulls the dot in from the corner. It is
            // drawn after the button, so it sits on top.
            UpdateNoticeDot(Modifier.align(Alignment.TopEnd).padding(4.dp).testTag("home-menu-update-dot"))
        }
    }
}
