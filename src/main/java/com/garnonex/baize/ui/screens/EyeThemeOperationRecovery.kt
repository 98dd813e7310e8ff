/*
 * Pairs a recovery action with optional target, operation id and message.
 */
package com.garnonex.baize.ui.screens

internal data class EyeThemeOperationRecovery(
    val action: EyeThemeRecoveryAction,
    val target: EyeThemeOperationTarget? = null,
    val operationId: String? = null,
    val message: String? = null,
)
