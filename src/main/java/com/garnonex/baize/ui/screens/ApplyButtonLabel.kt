/*
 * Fills an apply button's row content: a small spinner while the page is INSTALLING, otherwise the
 * apply label built from the pet name.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ApplyButtonLabel(
    private val petName: String,
    private val pageState: MutableState<ThemePageState>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading pageState.value during composition makes the label switch as soon as the state
        // changes.
        if (pageState.value == ThemePageState.INSTALLING) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(eyeThemeApplyLabel(petName), fontSize = 17.sp)
        }
    }
}
