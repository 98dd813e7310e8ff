/*
 * Renders the label of a load-more row button as a composable lambda taking a RowScope, switching
 * between two fixed texts while the shared loadingMore flag is true.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garnonex.baize.ui.secondaryDeepBlue

internal class LoadMoreLabel(
    private val loadingMore: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (loadingMore.value) "读取中…" else "加载更多记忆", color = secondaryDeepBlue)
    }
}
