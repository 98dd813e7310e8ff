/*
 * Draws an optional outlined dismiss button coloured with the page palette's deepBlue. It uses the
 * same shape, 48 dp height floor and label style as the confirm button, with its state fixed at
 * construction and the modifier supplied per call.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.baize.ui.theme.BaizeUi

internal class DismissButton(
    private val dismissText: String?,
    private val palette: PagePalette,
    private val dismissEnabled: Boolean,
    private val dismissAction: () -> Unit,
) {
    @Composable
    operator fun invoke(buttonModifier: Modifier) {
        // A null dismissText means no button is emitted at all, so dismissAction can never be
        // triggered from here.
        if (dismissText != null) {
            // The outline drops from 24% to 10% deepBlue opacity when disabled, so the border
            // fades along with the inactive button.
            OutlinedButton(onClick = dismissAction, modifier = buttonModifier.heightIn(min = 48.dp), enabled = dismissEnabled, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.deepBlue), border = BorderStroke(1.dp, palette.deepBlue.copy(alpha = if (dismissEnabled) 0.24f else 0.1f))) {
                Text(text = dismissText, fontSize = BaizeUi.buttonLabel, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
