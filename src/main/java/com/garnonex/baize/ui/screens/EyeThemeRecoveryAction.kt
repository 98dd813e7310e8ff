/*
 * The four actions an EyeThemeOperationRecovery can carry.
 */
package com.garnonex.baize.ui.screens

internal enum class EyeThemeRecoveryAction { POLL, SUCCESS, FAILED, UNCONFIRMED }
