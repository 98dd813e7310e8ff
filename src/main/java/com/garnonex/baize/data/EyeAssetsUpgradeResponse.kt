/*
 * Holds an eye-assets upgrade response and turns it into one EyeAssetsUpdateState and a
 * user-facing message. updateState reads the free-form status first and falls back to the flags
 * and message text when the status is unknown or missing. userMessage then switches on that
 * derived state.
 */
package com.garnonex.baize.data

data class EyeAssetsUpgradeResponse(
    val requested: Boolean = false,
    val deviceOnline: Boolean = false,
    val message: String = "",
    val status: String? = null,
    val installed: Boolean = false,
    val scope: String? = null,
    val error: String? = null,
    val updateAvailable: Boolean? = null,
    val processing: Boolean? = null,
    val assetsVersion: String? = null,
    val operation: AssetsOtaOperation? = null
) {
    /**
     * Status is trimmed, lowercased and has hyphens turned into underscores, so " Up-To-Date"
     * becomes up_to_date and maps to UP_TO_DATE. Checking and downloading statuses both map to
     * PROCESSING, so CHECKING and DOWNLOADING never come out of this property.
     */
    val updateState: EyeAssetsUpdateState
        get() = when (status.orEmpty().trim().lowercase().replace('-', '_')) {
            "queued" -> if (deviceOnline) {
                EyeAssetsUpdateState.CHECK_QUEUED
            } else {
                EyeAssetsUpdateState.QUEUED_OFFLINE
            }
            "check_queued" -> EyeAssetsUpdateState.CHECK_QUEUED
            "update_available" -> EyeAssetsUpdateState.UPDATE_AVAILABLE
            "checking", "downloading", "downloading_assets", "validating", "reboot_pending" ->
                EyeAssetsUpdateState.PROCESSING
            "up_to_date", "latest", "succeeded" -> EyeAssetsUpdateState.UP_TO_DATE
            "no_update" -> EyeAssetsUpdateState.UNCONFIRMED
            "failed", "timed_out", "timeout", "rolled_back" -> EyeAssetsUpdateState.FAILED
            "expired", "operation_timeout", "cancelled", "not_requested", "error" ->
                EyeAssetsUpdateState.FAILED
            "restarting", "processing" -> EyeAssetsUpdateState.PROCESSING
            "completed", "installed" -> if (installed) {
                EyeAssetsUpdateState.UP_TO_DATE
            } else {
                EyeAssetsUpdateState.UNCONFIRMED
            }
            // Unknown or missing status: infer the state from the remaining flags and message.
            else -> when {
                // Branch order sets priority: with a null status and updateAvailable true, the
                // result is UPDATE_AVAILABLE even when installed is also true.
                processing == true -> EyeAssetsUpdateState.PROCESSING
                updateAvailable == true -> EyeAssetsUpdateState.UPDATE_AVAILABLE
                installed -> EyeAssetsUpdateState.UP_TO_DATE
                !deviceOnline && (requested || message.contains("不在线") ||
                    message.contains("联网后")) -> EyeAssetsUpdateState.QUEUED_OFFLINE
                installed && (message.contains("最新") ||
                    message.contains("up to date", ignoreCase = true)) ->
                    EyeAssetsUpdateState.UP_TO_DATE
                // A requested check on an online device lands here as CHECK_QUEUED; an offline one
                // was already taken as QUEUED_OFFLINE above.
                requested -> EyeAssetsUpdateState.CHECK_QUEUED
                else -> EyeAssetsUpdateState.FAILED
            }
        }

    val userMessage: String
        get() = when (updateState) {
            EyeAssetsUpdateState.QUEUED_OFFLINE -> "设备离线，已排队；联网后会自动检查动画资源"
            EyeAssetsUpdateState.CHECK_QUEUED, EyeAssetsUpdateState.CHECKING -> "已发起检查，设备会在后台检查动画资源"
            EyeAssetsUpdateState.UP_TO_DATE -> "动画资源已是最新"
            EyeAssetsUpdateState.UPDATE_AVAILABLE -> "发现新的动画资源，设备将在检查后下载"
            EyeAssetsUpdateState.PROCESSING, EyeAssetsUpdateState.DOWNLOADING -> "正在下载、校验并重启设备"
            // Repeats the status normalisation so a no_update status gets its own text, apart from
            // completed or installed responses with installed false.
            EyeAssetsUpdateState.UNCONFIRMED ->
                if (status?.trim()?.lowercase()?.replace('-', '_') == "no_update") {
                    "没有可应用的动画资源更新，未执行安装"
                } else {
                    "更新结果尚未确认，请刷新后重试"
                }
            // A non-blank error is appended to the failure text; a null or blank one gives the
            // generic message.
            EyeAssetsUpdateState.FAILED ->
                error?.takeIf(String::isNotBlank)?.let { "动画资源更新失败：$it" }
                    ?: "动画资源更新失败，请稍后重试"
        }
}
