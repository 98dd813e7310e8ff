/*
 * Renders the dialog panel itself: a rounded, shadowed Material 3 Surface sized from the space a
 * surrounding BoxWithConstraints reports. Every setting is fixed at construction. Invoking the
 * object inside composition builds the size-capped modifier and passes all fields on to
 * BaizeDialogSurface, which lays out the title, icon, body and buttons.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * 模态窗内容区，包含标题、正文、图标和按钮。
 */
internal class BaizeDialogContent(
    private val modifier: Modifier,
    private val title: String,
    private val accent: Color,
    private val largeText: Boolean,
    private val content: @Composable (ColumnScope.() -> Unit)?,
    private val palette: PagePalette,
    private val icon: BaizeIconSymbol?,
    private val dismissText: String?,
    private val dismissEnabled: Boolean,
    private val dismissAction: () -> Unit,
    private val onConfirm: () -> Unit,
    private val confirmEnabled: Boolean,
    private val confirmText: String,
) {
    /**
     * Must run inside a BoxWithConstraints, since the height cap is read from that scope's
     * maxHeight.
     */
    @Composable
    operator fun invoke(constraints: BoxWithConstraintsScope) {
        val maxHeight = constraints.maxHeight
        // Width fills the row up to 520 dp, and height stops at 86% of the available height, so
        // 800 dp free yields at most 688 dp. Setting paneTitle lets accessibility services
        // announce the dialog by its title.
        val dialogModifier = modifier.widthIn(max = 520.dp).fillMaxWidth().heightIn(max = maxHeight * 0.86f).semantics {
            paneTitle = title
        }
        // Depth comes only from the 24 dp shadow because tonal elevation is zero; the border is
        // the accent at 14% opacity.
        Surface(modifier = dialogModifier, shape = RoundedCornerShape(28.dp), color = baizePanelColor, tonalElevation = 0.dp, shadowElevation = 24.dp, border = BorderStroke(1.dp, accent.copy(alpha = 0.14f))) {
            BaizeDialogSurface(largeText = largeText, content = content, accent = accent, palette = palette, title = title, icon = icon, dismissText = dismissText, dismissEnabled = dismissEnabled, dismissAction = dismissAction, onConfirm = onConfirm, confirmEnabled = confirmEnabled, confirmText = confirmText)
        }
    }
}
