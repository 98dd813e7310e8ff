package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.AssetsOtaOperation
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog

// An operation is displayable only when its id and its "themeId|version" key match the expected ones.
fun isEyeThemeOperationDisplayable(
    operation: AssetsOtaOperation?,
    expectedOperationId: String?,
    expectedTargetKey: String?,
): Boolean {
    // A blank or null expected id or target key never matches. Only the id is trimmed, so the key
    // must match exactly, for example "t1|2".
    val id = expectedOperationId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return false
    val target = expectedTargetKey?.takeIf { it.isNotBlank() }
        ?: return false
    return operation != null &&
        operation.normalizedOperationId == id &&
        operation.normalizedScope == "assets" &&
        operation.targetThemeId
            ?.takeIf { it.isNotBlank() }
            ?.let { themeId ->
                operation.targetVersion
                    ?.takeIf { it.isNotBlank() }
                    ?.let { version -> "$themeId|$version" == target }
            }
            ?: false
}

fun isEyeThemeOperationRestorable(
    operation: AssetsOtaOperation?,
    expectedOperationId: String?,
    expectedTargetKey: String?,
): Boolean {
    // If either expectation is given, both must match. A null in the other one makes the result
    // false rather than falling back to the operation's own values.
    if (expectedOperationId != null || expectedTargetKey != null) {
        return isEyeThemeOperationDisplayable(
            operation,
            expectedOperationId,
            expectedTargetKey,
        )
    }
    val operationId = operation?.normalizedOperationId?.takeIf { it.isNotEmpty() }
    val targetKey = operation?.targetThemeId?.takeIf { it.isNotBlank() }
        ?.let { themeId ->
            operation.targetVersion?.takeIf { it.isNotBlank() }?.let { version -> "$themeId|$version" }
        }
    // With no expectations, the operation is compared with its own id and key. It is restorable
    // whenever it has a non-empty id, the "assets" scope, and a non-blank theme id and version.
    return isEyeThemeOperationDisplayable(operation, operationId, targetKey)
}

fun isConfirmedThemeResponse(
    installed: Boolean,
    responseStatus: String?,
    operation: AssetsOtaOperation?,
    target: EyeTheme,
    catalog: EyeThemeCatalog,
): Boolean = if (installed) {
    val success = if (operation != null) {
        isConfirmedThemeSuccess(
            operation = operation,
            target = EyeThemeOperationTarget(
                themeId = target.id,
                assetsVersion = target.assetsVersion,
                displayName = target.name,
            ),
            catalog = catalog,
        )
    } else {
        // Without an operation, only the response status counts. " Up-To-Date" normalises to
        // "up_to_date".
        responseStatus?.trim()?.lowercase()?.replace('-', '_') == "up_to_date"
    }
    // A confirmed response also requires the catalog to show the target as installed.
    success && isEyeThemeInstalled(catalog, target)
} else {
    false
}

private fun isCurrentEyeTheme(
    catalog: EyeThemeCatalog,
    target: EyeThemeOperationTarget,
): Boolean =
    catalog.currentThemeId == target.themeId &&
        catalog.currentAssetsVersion == target.assetsVersion

internal fun recoverEyeThemeOperation(catalog: EyeThemeCatalog): EyeThemeOperationRecovery? {
    val operation = catalog.operation ?: return null
    // Any other scope is reported before the status is read, and no target is attached.
    if (operation.normalizedScope != "assets") {
        return EyeThemeOperationRecovery(EyeThemeRecoveryAction.UNCONFIRMED, statusText = "更新目标已变化，请刷新后重试")
    }
    // Statuses are normalised so that "Rolled-Back" and "rolled_back" take the same branch.
    val status = operation.status.trim().lowercase().replace('-', '_')
    val target = operation.targetThemeId
        ?.takeIf { it.isNotBlank() }
        ?.let { themeId ->
            operation.targetVersion?.takeIf { it.isNotBlank() }?.let { version ->
                EyeThemeOperationTarget(
                    themeId = themeId,
                    assetsVersion = version,
                    displayName = catalog.themes.firstOrNull { it.id == themeId }?.name ?: "所选主题",
                )
            }
        }
    return when (status) {
        "completed", "installed", "succeeded" -> {
            if (target != null && isConfirmedThemeSuccess(operation, target, catalog)) {
                EyeThemeOperationRecovery(
                    EyeThemeRecoveryAction.SUCCESS,
                    target,
                    operation.normalizedOperationId,
                    "已使用：${target.displayName}",
                )
            } else {
                EyeThemeOperationRecovery(
                    EyeThemeRecoveryAction.UNCONFIRMED,
                    target,
                    operation.normalizedOperationId,
                    "更新结果尚未确认，请稍后刷新",
                )
            }
        }
        "failed", "error", "not_requested", "cancelled", "rolled_back" -> {
            EyeThemeOperationRecovery(
                EyeThemeRecoveryAction.FAILED,
                target,
                operation.normalizedOperationId,
                operation.errorReason ?: "眼睛主题更新失败",
            )
        }
        "downloading", "validating", "reboot_pending", "queued", "checking" -> {
            // Polling needs a target and an id. Otherwise the recovery carries neither.
            if (target != null &&
                operation.normalizedOperationId.isNotBlank() &&
                operation.normalizedScope == "assets"
            ) {
                EyeThemeOperationRecovery(EyeThemeRecoveryAction.POLL, target, operation.normalizedOperationId)
            } else {
                EyeThemeOperationRecovery(
                    action = EyeThemeRecoveryAction.UNCONFIRMED,
                    statusText = "更新目标已变化，请刷新后重试",
                )
            }
        }
        "no_update" -> {
            EyeThemeOperationRecovery(
                EyeThemeRecoveryAction.UNCONFIRMED,
                target,
                operation.normalizedOperationId,
                "设备未安装所选主题，请刷新后重试",
            )
        }
        else -> {
            // An unknown status polls only while the operation is not terminal and has a target
            // and a non-blank id.
            if (!operation.isTerminal && target != null &&
                operation.normalizedOperationId.isNotBlank() &&
                operation.normalizedScope == "assets"
            ) {
                EyeThemeOperationRecovery(EyeThemeRecoveryAction.POLL, target, operation.normalizedOperationId)
            } else {
                EyeThemeOperationRecovery(
                    EyeThemeRecoveryAction.UNCONFIRMED,
                    target,
                    operation.normalizedOperationId,
                    "更新结果尚未确认，请稍后刷新",
                )
            }
        }
    }
}

fun currentEyeThemeName(catalog: EyeThemeCatalog): String {
    // A null current id, or one missing from the themes, gives the fallback label.
    return catalog.currentThemeId?.let { currentId ->
        catalog.themes.firstOrNull { it.id == currentId }?.name
    } ?: "当前眼睛（历史资源）"
}
