/*
 * Draws the retry icon in the deep-blue secondary colour at 20 dp, with the refresh label as its
 * description.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.secondaryDeepBlue

/**
 * This composable draws no text, so the content description is the only label screen readers get.
 */
@Composable
internal fun RefreshIcon(){
    BaizeIcon(
        semanticId = SemanticIconId.Retry,
        description = "刷新",
        color = secondaryDeepBlue,
        size = 20.dp
    )
}
