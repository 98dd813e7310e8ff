package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.baize.data.AssetsOtaOperation
import com.garnonex.baize.data.EyeAssetsUpgradeResponse
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import java.util.Locale

@Composable
private fun LegacyThemeFallback(
    message: String?,
    checking: Boolean,
    onRetryCatalog: () -> Unit,
    onCheck: () -> Unit,
    onBack: () -> Unit,
) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(message ?: "当前服务暂未提供主题目录", color = secondaryMuted)
            Text("当前为旧版资源检查入口，不支持选择具体眼睛主题。", color = secondaryMuted, fontSize = BaizeUi.supporting)
            OutlinedButton(
                onClick = onRetryCatalog,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !checking,
            ) { Text("重新获取主题列表") }
            OutlinedButton(
                onClick = onCheck,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !checking,
            ) { Text(if (checking) "正在获取版本" else "重新获取当前资源版本") }
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("返回") }
        }
    }
}

private val MaterialThemeColorError: Color get() = Color(0xFFB3261E)

fun canSelectEyeTheme(theme: EyeTheme, installing: Boolean, firmwareReady: Boolean = true): Boolean =
    firmwareReady && theme.compatible && !theme.installed && !installing

// Compares the parsed firmware version against the minimum "2.2.5"; a pre-release suffix at the same version is not enough.
fun isEyeThemeFirmwareReady(version: String?): Boolean {
    val match = Regex("").matchEntire(version?.trim().orEmpty()) ?: return false
    val current = match.groupValues[1].split(*charArrayOf()).map { it.toIntOrNull() ?: return false }
    val minimum = "2.2.5".split(*charArrayOf()).map { it.toInt() }
    val comparison = (0 until maxOf(current.size, minimum.size)).asSequence()
        .map { index -> current.getOrElse(index) { 0 }.compareTo(minimum.getOrElse(index) { 0 }) }
        .firstOrNull { it != 0 } ?: 0
    val preRelease = match.groupValues[2] == "-"
    return comparison > 0 || (comparison == 0 && !preRelease)
}

fun eyeThemeApplyLabel(petName: String): String = "" + petName

fun eyeThemeConfirmation(petName: String, themeName: String): String =
    "" + petName + "" + themeName + ""

fun shouldPollEyeTheme(response: EyeAssetsUpgradeResponse): Boolean {
    if (!response.deviceOnline) return false
    val operation = response.operation ?: return false
    return operation.normalizedOperationId.isNotBlank() &&
        operation.normalizedScope == "assets" &&
        !operation.isTerminal
}

fun eyeThemeTargetKey(theme: EyeTheme): String = "${theme.id}|${theme.assetsVersion}"

// Reuses the existing request id only while the target stays the same.
fun resolveEyeThemeRequestId(
    currentTargetKey: String?,
    currentRequestId: String?,
    targetKey: String,
    newRequestId: String,
): String = currentRequestId?.takeIf { currentTargetKey == targetKey } ?: newRequestId

fun isEyeThemeInstalled(catalog: EyeThemeCatalog, target: EyeTheme): Boolean =
    catalog.currentThemeId == target.id && catalog.currentAssetsVersion == target.assetsVersion

fun isConfirmedThemeSuccess(operationStatus: String, catalogInstalled: Boolean): Boolean {
    val successStates = setOf("succeeded", "completed", "installed")
    return operationStatus.trim().lowercase(Locale.ROOT).replace('-', '_') in successStates && catalogInstalled
}

internal fun isConfirmedThemeSuccess(
    operation: AssetsOtaOperation,
    target: EyeThemeOperationTarget,
    catalog: EyeThemeCatalog,
): Boolean =
    operation.normalizedOperationId.isNotBlank() &&
        operation.isSuccess &&
        operation.normalizedScope == "assets" &&
        operation.targetThemeId == target.themeId &&
        operation.targetVersion == target.assetsVersion &&
        isCurrentEyeTheme(catalog, target)

internal fun isEyeThemeOperationTargetMatch(operation: AssetsOtaOperation, target: EyeThemeOperationTarget): Boolean =
    operation.normalizedScope == "assets" &&
        operation.targetThemeId == target.themeId &&
        operation.targetVersion == target.assetsVersion
