/*
 * Shows a consent sentence as two separate texts in a flow row, so the plain lead-in and the
 * document title can wrap onto different lines when space runs out. Only the title reacts to taps,
 * and a tap calls openExplanation.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk

@Composable
fun FlowRowScope.IdentityExplanationContent(openExplanation: () -> Unit) {
    Text(
        text = "我已阅读并同意",
        modifier = Modifier
            .heightIn(min = 48.dp)
            .wrapContentHeight(),
        color = secondaryInk,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    )
    // heightIn(min = 48.dp) comes before clickable so the tap target is at least 48dp tall, and
    // wrapContentHeight then centers the 22sp line inside that height.
    Text(
        text = "《实名认证说明》",
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("identity-explanation")
            .clickable(role = Role.Button, onClick = openExplanation)
            .wrapContentHeight(),
        color = secondaryDeepBlue,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    )
}
