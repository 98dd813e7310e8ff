/*
 * Renders a semibold muted label of the form "<count> 段对话", tagged "dialogue-count" so UI tests
 * can find it; the count is printed as given, so zero or negative values appear unchanged.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi

/** Dialogue count label — shows turn count for the date */
@Composable
internal fun DialogueCountText(count: Int) {
    Text(
        "$count 段对话",
        modifier = Modifier.testTag("dialogue-count"),
        color = secondaryMuted, fontSize = BaizeUi.supporting, fontWeight = FontWeight.SemiBold
    )
}
