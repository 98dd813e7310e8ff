/*
 * Shows an optional status line above a round apply button for the chosen eye theme. The button is
 * enabled only when the firmware is ready, a theme is selected, that theme is not already
 * installed and no install is running. A click calls onApply directly. The status text uses the
 * error color when pageState is FAILED and the muted color otherwise. The button's label comes
 * from ApplyButtonLabel, built from the pet name and the current page state.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.cloudBorder

/**
 * Status message and the apply button for the selected theme.
 */
@Composable
internal fun LazyGridItemScope.EyeThemeApplyItem(
    firmwareReady: Boolean,
    statusMessage: String?,
    pageState: ThemePageState,
    selectedTheme: EyeTheme?,
    petName: String,
    onApply: () -> Unit,
) {
    // The null check comes before .installed, so the smart cast makes that read safe. For example,
    // an installed theme keeps the button disabled even when the firmware is ready.
    val canApply = firmwareReady && selectedTheme != null && !selectedTheme.installed &&
        pageState != ThemePageState.INSTALLING
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null message adds no child, so only the button is shown.
        statusMessage?.let { message ->
            Text(
                text = message,
                color = if (pageState == ThemePageState.FAILED) materialThemeColorError else secondaryMuted,
                fontSize = BaizeUi.supporting,
            )
        }
        Button(
            onClick = onApply,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = canApply,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = secondaryDeepBlue,
                contentColor = Color.White,
                disabledContainerColor = cloudBorder,
                disabledContentColor = secondaryMuted,
            ),
        ) {
            // pageState is wrapped in a new mutableStateOf on each recomposition, so the label
            // reads the value passed to this call.
            with(ApplyButtonLabel(petName = petName, pageState = mutableStateOf(pageState))) { invoke() }
        }
    }
}
