/*
 * Draws a dialog's filled confirm button in the accent color. The click handler, enabled flag and
 * label are fixed at construction, and only the modifier is supplied per call, so the caller
 * decides width and placement.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.baize.ui.theme.BaizeUi

internal class ConfirmButton(
    private val accent: Color,
    private val onConfirm: () -> Unit,
    private val confirmEnabled: Boolean,
    private val confirmText: String,
) {
    /**
     * The caller's modifier gets a 48 dp minimum height, keeping the button a comfortable touch
     * target when the caller constrains it. When confirmEnabled is false, fixed disabled container
     * and content colors replace the accent and clicks are ignored.
     */
    @Composable
    operator fun invoke(buttonModifier: Modifier) {
        Button(onClick = onConfirm, modifier = buttonModifier.heightIn(min = 48.dp), enabled = confirmEnabled, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = accent, disabledContainerColor = Color(4293455349), disabledContentColor = Color(4286220714))) {
            Text(text = confirmText, fontSize = BaizeUi.buttonLabel, fontWeight = FontWeight.SemiBold)
        }
    }
}
