/*
 * Renders an over-the-air update's progress card and holds the pure rules that decide how firmware
 * polling reads an update operation. UpdateProgressCard maps an operation's status through
 * otaOperationStage and shows either its percentage or an indeterminate bar. firmwarePollDecision
 * sends each poll through isFirmwareOperationMatch, which relies on isOtaOperationDisplayable's
 * three-key match of operation ID, scope and target version, and then through the timeout and
 * reported-target checks. The remaining helpers reuse those checks to pick messages, restore or
 * hide progress, and gate the retry and status controls.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.data.AssetsOtaOperation
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted

@Composable
fun UpdateProgressCard(
    operation: AssetsOtaOperation,
    title: String,
    target: String? = null,
    modifier: Modifier = Modifier,
) {
    // A null percent means no determinate progress, so the text becomes "处理中" and the bar below
    // becomes indeterminate.
    val percent = operation.determinateProgress
    val stage = otaOperationStage(operation.normalizedStatus)
    val percentText = percent?.let { "$it%" } ?: "处理中"
    val normalizedTarget = target?.takeIf { it.isNotBlank() }
    GlassPanel(
        modifier.fillMaxWidth().semantics {
            // Merges title, optional target, stage and percent into one description, so a screen
            // reader announces the card as a single summary.
            contentDescription = buildString {
                append(title)
                if (normalizedTarget != null) append("，目标 $normalizedTarget")
                append("，$stage，$percentText。可以离开此页，更新仍会继续")
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(title, color = Ink, fontSize = 14.sp)
                    normalizedTarget?.let {
                        Text(it, color = Muted, fontSize = 12.sp)
                    }
                }
                Text(percentText, color = DeepBlue, fontSize = 13.sp)
            }
            if (percent != null) {
                // Keyed on percent, so a new lambda is built only when the value changes; for
                // example, 45 becomes 0.45f for the lambda-based indicator overload.
                val progress = remember(percent) { { percent / 100f } }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                    color = DeepBlue,
                )
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = DeepBlue)
            }
            Text(stage, color = Muted, fontSize = 12.sp)
            Text("可以离开此页，更新仍会继续", color = DeepBlue, fontSize = 12.sp)
        }
    }
}

/**
 * Status is trimmed, lowercased and has hyphens turned into underscores before matching, so "
 * Reboot-Pending" hits "reboot_pending"; any unlisted status falls back to the generic label.
 */
internal fun otaOperationStage(status: String): String =
    when (status.trim().lowercase().replace('-', '_')) {
        "checking" -> "正在检查更新"
        "queued" -> "等待设备处理"
        "downloading_assets", "downloading" -> "正在下载更新内容"
        "validating" -> "正在校验下载内容"
        "reboot_pending" -> "准备重启并应用更新"
        "restarting" -> "准备重启并应用更新"
        "completed", "installed", "succeeded" -> "更新已完成"
        "failed", "rolled_back", "cancelled", "error" -> "更新失败"
        "timed_out", "timeout" -> "更新超时"
        "expired" -> "更新超时"
        "operation_timeout" -> "更新超时"
        "not_requested" -> "更新失败"
        "no_update" -> "没有可应用的更新"
        else -> "正在处理更新"
    }

/**
 * Decide how firmware polling should treat the current evidence.
 *
 * - 缺少操作号或操作不匹配时只能返回中立确认。
 * - 仅当后端显示成功且当前版本已为目标版本时才视为成功。
 * - 仅有同一操作的 no_update 才能视为无可应用固件。
 * - 失败中，仅当上报版本已为目标版本且状态或错误原因为超时类时转中立确认，其他失败保持失败。
 * - 已终止但未证实的结果只能展示中立确认，避免把未证实结果呈现成成功或失败。
 */
fun firmwarePollDecision(
    operation: AssetsOtaOperation?,
    currentVersion: String,
    targetVersion: String,
    expectedOperationId: String?,
): FirmwarePollDecision {
    // Without a non-blank expected operation ID, nothing the backend reports can be tied to this
    // poll, so the decision stays neutral.
    val expectedId = expectedOperationId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return FirmwarePollDecision.UNCONFIRMED
    // An operation that differs in ID, scope "firmware" or exact target version is treated as
    // unrelated evidence rather than as a failure.
    val current = operation?.takeIf { isFirmwareOperationMatch(it, expectedId, targetVersion) }
        ?: return FirmwarePollDecision.UNCONFIRMED
    return when {
        // Failure is checked first, so a failed operation can never reach CONFIRMED; only a
        // timeout with the target version already reported softens it to UNCONFIRMED.
        current.isFailure -> {
            if (isFirmwareTimeoutWithReportedTarget(
                    current,
                    currentVersion,
                    targetVersion,
                    expectedId
                )
            ) {
                FirmwarePollDecision.UNCONFIRMED
            } else {
                FirmwarePollDecision.FAILED
            }
        }
        current.normalizedStatus == "no_update" -> FirmwarePollDecision.NO_UPDATE
        // Success alone is not enough: with current "1.2.0" and target "1.3.0", this branch is
        // skipped and the result is UNCONFIRMED if terminal, otherwise CONTINUE.
        current.isSuccess && currentVersion == targetVersion -> FirmwarePollDecision.CONFIRMED
        isFirmwareReportedTargetWithoutProof(
            current,
            currentVersion,
            targetVersion,
            expectedId
        ) -> FirmwarePollDecision.UNCONFIRMED
        // A terminal state that reached none of the branches above is shown as neutral rather than
        // guessed as success or failure.
        current.isTerminal -> FirmwarePollDecision.UNCONFIRMED
        else -> FirmwarePollDecision.CONTINUE
    }
}

/**
 * 一致する操作が失敗で、上報版本が目標版本と一致し、状態または错误原因がtimeout系の場合のみ true。
 */
fun isFirmwareTimeoutWithReportedTarget(
    operation: AssetsOtaOperation?,
    currentVersion: String,
    targetVersion: String,
    expectedOperationId: String?,
): Boolean {
    // A blank target returns false before any matching, and the trimmed target is used both for
    // matching and for the version comparison.
    val target = targetVersion.trim().takeIf { it.isNotEmpty() } ?: return false
    if (!isFirmwareOperationMatch(operation, expectedOperationId, target)) return false
    if (currentVersion != target || operation == null || !operation.isFailure) return false
    // The error reason gets the same trim, lowercase and hyphen normalization, so "Timed-Out" in
    // either the status or the reason counts as a timeout.
    val errorName = operation.errorReason.orEmpty().trim().lowercase().replace('-', '_')
    val timeoutNames = setOf("timeout", "timed_out", "expired", "operation_timeout")
    return operation.normalizedStatus in timeoutNames || errorName in timeoutNames
}

/**
 * 目標バージョンが報告済みだが「この操作の成功」として証明されていない状態
 * （未終了かつ未成功、または上報版本付きのtimeout）。
 */
fun isFirmwareReportedTargetWithoutProof(
    operation: AssetsOtaOperation?,
    currentVersion: String,
    targetVersion: String,
    expectedOperationId: String?,
): Boolean {
    val target = targetVersion.trim().takeIf { it.isNotEmpty() } ?: return false
    if (!isFirmwareOperationMatch(operation, expectedOperationId, target)) return false
    // Because && binds tighter than ||, this reads as (not terminal and not successful) or a
    // reported-target timeout, always with currentVersion equal to the target.
    return currentVersion == target && operation != null && (
        !operation.isTerminal && !operation.isSuccess ||
            isFirmwareTimeoutWithReportedTarget(
                operation,
                currentVersion,
                target,
                expectedOperationId
            )
        )
}

/**
 * Picks the "reported but unproven" wording when the device already shows the target version, and
 * otherwise the generic "flow ended, target not confirmed" text.
 */
fun firmwareUnconfirmedMessage(
    operation: AssetsOtaOperation?,
    currentVersion: String,
    targetVersion: String,
    expectedOperationId: String?,
): String =
    if (isFirmwareReportedTargetWithoutProof(
            operation,
            currentVersion,
            targetVersion,
            expectedOperationId
        )
    ) {
        "设备已上报目标版本，但本次升级结果尚未由设备凭据确认，请稍后刷新"
    } else {
        "更新流程已结束，但目标版本 $targetVersion 尚未确认"
    }

internal fun isFirmwareOperationMatch(
    operation: AssetsOtaOperation?,
    expectedOperationId: String?,
    targetVersion: String?,
): Boolean = isOtaOperationDisplayable(
    operation,
    "firmware",
    expectedOperationId,
    targetVersion,
)

/**
 * 操作展示统一三键：操作ID、scope、目标版本。仅 status/检查时间匹配不足以恢复可见性。
 */
internal fun isOtaOperationDisplayable(
    operation: AssetsOtaOperation?,
    expectedScope: String,
    expectedOperationId: String?,
    expectedTargetVersion: String?,
): Boolean {
    // The expected ID is trimmed, while the target version is compared exactly as given; a null or
    // empty value for either makes the operation non-displayable.
    val expectedId = expectedOperationId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    val expectedTarget = expectedTargetVersion?.takeIf { it.isNotEmpty() } ?: return false
    return operation != null &&
        operation.normalizedOperationId == expectedId &&
        operation.normalizedScope == expectedScope &&
        operation.targetVersion == expectedTarget
}

/**
 * 期待値のいずれかが指定されていれば厳格一致。両方とも未指定なら、操作自身の操作IDと目標版本で
 * scope=firmwareとして復元できるかを判定する。
 */
internal fun isFirmwareOperationRestorable(
    operation: AssetsOtaOperation?,
    expectedOperationId: String?,
    expectedTargetVersion: String?,
): Boolean {
    // If only one expectation is given, the other is null, so the strict match fails; for example,
    // an ID with a null target returns false.
    if (expectedOperationId != null || expectedTargetVersion != null) {
        return isFirmwareOperationMatch(operation, expectedOperationId, expectedTargetVersion)
    }
    // 空指纹だけでは任意のscope=firmwareを復元させない。操作がfirmware指紋を持つ時に限る。
    val restoreId = operation?.normalizedOperationId?.takeIf { it.isNotEmpty() }
    // Uses the operation's own non-empty ID and target as the fingerprint, so this only checks
    // that the operation carries a complete firmware fingerprint.
    return isOtaOperationDisplayable(operation, "firmware", restoreId, operation?.targetVersion)
}

/**
 * 更新が利用可能で、復元可能なfirmware操作の目標版本が最新版本と異なり、
 * かつその目標版本に対する上報版本付きtimeoutである場合のみ true。
 */
fun isLegacyFirmwareUnconfirmedSupersededByUpdate(
    operation: AssetsOtaOperation?,
    currentVersion: String,
    latestVersion: String,
    updateAvailable: Boolean,
    expectedOperationId: String? = null,
    expectedTargetVersion: String? = null,
): Boolean {
    // Without an available update, there is no newer version that could supersede the old result.
    if (!updateAvailable || operation == null ||
        !isFirmwareOperationRestorable(operation, expectedOperationId, expectedTargetVersion)
    ) return false
    val latest = latestVersion.trim().takeIf { it.isNotEmpty() } ?: return false
    val reportedTarget = operation.targetVersion?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    // The timeout check is run against the operation's own target and ID; for example, target
    // "2.0", current "2.0", latest "2.1" and status timed_out give true.
    return reportedTarget != latest && isFirmwareTimeoutWithReportedTarget(
        operation,
        currentVersion,
        reportedTarget,
        operation.normalizedOperationId,
    )
}

fun isFirmwareProgressVisible(
    operation: AssetsOtaOperation?,
    currentVersion: String,
    expectedOperationId: String?,
    expectedTargetVersion: String?,
    verificationPending: Boolean,
): Boolean {
    // Progress is shown only while verification is not pending, the matched operation is
    // non-terminal, and polling would still CONTINUE.
    val target = expectedTargetVersion?.takeUnless { it.isBlank() } ?: return false
    return !verificationPending &&
        operation != null &&
        !operation.isTerminal &&
        isFirmwareOperationMatch(operation, expectedOperationId, target) &&
        firmwarePollDecision(operation, currentVersion, target, expectedOperationId) ==
        FirmwarePollDecision.CONTINUE
}

fun firmwareUpdateStatusLabel(
    updateAvailable: Boolean,
    verificationPending: Boolean,
): String = when {
    // A pending verification outranks an available update, so the label keeps waiting for device
    // confirmation even when a newer version exists.
    verificationPending -> "等待设备凭据确认"
    updateAvailable -> "发现新版本"
    else -> "已是最新"
}

/**
 * Retry is offered only while verification is pending and neither the OTA nor the upgrade request
 * is loading, which blocks overlapping requests.
 */
fun isFirmwareVerificationRetryEnabled(
    verificationPending: Boolean,
    otaLoading: Boolean,
    upgradeLoading: Boolean,
): Boolean = verificationPending && !otaLoading && !upgradeLoading
