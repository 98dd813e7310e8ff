/*
 * Holds one assets OTA operation report and derives normalized, classified views of it. Status and
 * scope are trimmed, lowercased and have hyphens turned into underscores before matching, so
 * "Rolled-Back" matches "rolled_back". Progress uses a valid percent first and otherwise falls
 * back to byte counts. The normalized status drives the success, failure and terminal flags and
 * the EyeAssetsUpdateState mapping.
 */
package com.garnonex.baize.data

import kotlin.math.roundToInt

data class AssetsOtaOperation(
    val operationId: String,
    val status: String,
    val targetThemeId: String? = null,
    val targetVersion: String? = null,
    val reportedVersion: String? = null,
    val errorReason: String? = null,
    val scope: String? = null,
    val progress: OtaProgress? = null
) {
    val normalizedOperationId get() = operationId.trim()

    /**
     * A null scope, or one that is blank after trimming, gives null.
     */
    val normalizedScope get() =
        scope?.trim()?.lowercase()?.replace('-', '_')?.takeIf { it.isNotBlank() }

    val normalizedStatus
        get() = status.trim().lowercase().replace('-', '_')

    val determinateProgress: Int?
        get() {
            val currentProgress = progress ?: return null
            // A NaN, infinite or out-of-range percent is ignored rather than clamped, so byte
            // counts are tried next.
            currentProgress.percent?.takeIf { it.isFinite() && it in 0.0..100.0 }?.let {
                return it.roundToInt()
            }
            val downloaded = currentProgress.downloadedBytes
            val total = currentProgress.totalBytes
            // A positive total avoids division by zero, and downloaded <= total keeps the result
            // within 0..100.
            if (downloaded == null || total == null ||
                downloaded < 0 || total <= 0 || downloaded > total
            ) return null
            // For example, 512 of 2048 bytes gives 25.
            return ((downloaded.toDouble() / total.toDouble()) * 100).roundToInt()
        }

    val hasDeterminateProgress get() = determinateProgress != null

    val isSuccess get() = normalizedStatus in setOf("succeeded", "completed", "installed")

    val isFailure get() = normalizedStatus in setOf(
        "failed",
        "error",
        "cancelled",
        "rolled_back",
        "not_requested",
        "timeout",
        "timed_out",
        "expired",
        "operation_timeout"
    )

    /**
     * Unrecognized statuses fall back to PROCESSING; "no_update" is terminal but neither success
     * nor failure.
     */
    val updateState
        get() = when (normalizedStatus) {
            "completed", "installed", "succeeded" -> EyeAssetsUpdateState.UP_TO_DATE
            "queued" -> EyeAssetsUpdateState.CHECK_QUEUED
            "checking" -> EyeAssetsUpdateState.CHECKING
            "downloading" -> EyeAssetsUpdateState.DOWNLOADING
            "validating", "reboot_pending" -> EyeAssetsUpdateState.PROCESSING
            "no_update" -> EyeAssetsUpdateState.UNCONFIRMED
            "timed_out", "timeout", "expired", "operation_timeout", "error", "failed",
            "cancelled", "rolled_back", "not_requested" -> EyeAssetsUpdateState.FAILED
            else -> EyeAssetsUpdateState.PROCESSING
        }

    /**
     * Equals the success and failure sets plus "no_update".
     */
    val isTerminal get() = normalizedStatus in setOf(
        "succeeded",
        "completed",
        "installed",
        "no_update",
        "failed",
        "error",
        "cancelled",
        "rolled_back",
        "not_requested",
        "timeout",
        "timed_out",
        "expired",
        "operation_timeout"
    )
}
