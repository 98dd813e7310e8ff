/*
 * Provides secondary-styled overlays: a full-window reading page, an action sheet built on it, a
 * dialog and a bottom sheet. SecondaryActionSheet renders through SecondaryReadingSheet, which
 * places a DetailPage inside a Dialog. SecondaryDialog and SecondaryModalSheet run inside
 * SecondaryStyle and forward to BaizeDialog and Material3 ModalBottomSheet. In the two sheets
 * built on Dialog, dismissEnabled gates back press, dialog dismiss requests and the page's back
 * action together.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.SecondaryStyle
import com.garnonex.baize.ui.secondaryPaper

@Composable
fun SecondaryReadingSheet(
    title: String,
    onDismiss: () -> Unit,
    dismissEnabled: Boolean = true,
    trailingAction: (@Composable () -> Unit)? = null,
    pageBrush: Brush? = null,
    content: @Composable () -> Unit,
) {
    // Tapping outside never closes the page. Back press dismisses only when dismissEnabled is
    // true. Turning off the platform default width and decorFitsSystemWindows lets the page span
    // the whole window.
    Dialog(
        onDismissRequest = { if (dismissEnabled) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = dismissEnabled,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The page's own back action is gated the same way, so with dismissEnabled false no path
        // here calls onDismiss.
        DetailPage(
            title = title,
            onBack = { if (dismissEnabled) onDismiss() },
            trailingAction = trailingAction,
            background = pageBrush,
            contentPadding = 14.dp,
        ) {
            content()
        }
    }
}

/**
 * Lays out the caller's content first, then the confirm button, then an optional dismiss button,
 * all inside the reading sheet's page.
 */
@Composable
fun SecondaryActionSheet(
    onDismissRequest: () -> Unit,
    title: String,
    confirmText: String,
    dismissText: String = "取消",
    destructive: Boolean = false,
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    showDismissAction: Boolean = true,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    SecondaryReadingSheet(
        title = title,
        onDismiss = onDismissRequest,
        dismissEnabled = dismissEnabled,
    ) {
        content()
        // A destructive confirm uses a plain Material Button with a fixed container color instead
        // of BaizePrimaryAction. Both honour confirmEnabled.
        if (destructive) {
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = confirmEnabled,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB4443D)),
            ) {
                Text(confirmText)
            }
        } else {
            BaizePrimaryAction(
                text = confirmText,
                enabled = confirmEnabled,
                onClick = onConfirm,
            )
        }
        // The dismiss button calls onDismissRequest directly, the same callback the sheet uses for
        // back. With dismissEnabled false this button is disabled and back is ignored, so the
        // confirm button is the only action left.
        if (showDismissAction) {
            TextButton(
                onClick = onDismissRequest,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = dismissEnabled,
            ) {
                Text(dismissText)
            }
        }
    }
}

@Composable
internal fun SecondaryDialog(
    onDismissRequest: () -> Unit,
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    destructive: Boolean = false,
    icon: BaizeIconSymbol = if (destructive) BaizeIconSymbol.Lock else BaizeIconSymbol.Sparkle,
    content: @Composable ColumnScope.() -> Unit,
) {
    SecondaryStyle {
        BaizeDialog(
            onDismissRequest = onDismissRequest,
            title = title,
            confirmText = confirmText,
            onConfirm = onConfirm,
            modifier = modifier,
            dismissText = dismissText,
            onDismiss = onDismiss,
            confirmEnabled = confirmEnabled,
            dismissEnabled = dismissEnabled,
            destructive = destructive,
            icon = icon,
            content = content,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecondaryModalSheet(
    onDismissRequest: () -> Unit,
    containerColor: Color = secondaryPaper,
    content: @Composable ColumnScope.() -> Unit,
) {
    SecondaryStyle {
        // skipPartiallyExpanded is true, so the sheet opens fully expanded and has no half-open
        // state.
        val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            sheetState = state,
            containerColor = containerColor,
            content = content,
        )
    }
}
