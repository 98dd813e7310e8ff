/*
 * Captures every argument of BaizeDialog so the dialog can be shown later through a parameterless
 * composable call.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ComponentsLambda10(
    private val onDismiss: () -> Unit,
    private val title: String,
    private val confirmText: String,
    private val onConfirm: () -> Unit,
    private val modifier: Modifier,
    private val dismissText: String?,
    private val dismissAction: (() -> Unit)?,
    private val enabled: Boolean,
    private val dismissEnabled: Boolean,
    private val destructive: Boolean,
    private val icon: BaizeIconSymbol?,
    private val content: @Composable (ColumnScope.() -> Unit)?,
) {
    /**
     * Arguments are passed by position, so their order must follow BaizeDialog's parameters. The
     * three Booleans enabled, dismissEnabled and destructive sit together and would swap without a
     * compile error if misordered.
     */
    @Composable
    operator fun invoke() {
        BaizeDialog(
        onDismiss,
        title,
        confirmText,
        onConfirm,
        modifier,
        dismissText,
        dismissAction,
        enabled,
        dismissEnabled,
        destructive,
        icon,
        content)
    }
}
