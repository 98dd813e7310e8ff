/*
 * Holds the eye theme screen's logic that sits outside the main layout: small read and write
 * helpers over Compose MutableState, a suspend catalog loader, theme cards, previews, category
 * chips, a legacy fallback panel, and pure predicates about selection, firmware and assets OTA
 * operations. loadCatalog takes a generation token, then fetches the firmware and the catalog. It
 * writes page, selection, category and message state only while its token is still the latest.
 * Themes and operations are matched through a "themeId|assetsVersion" target key.
 * eyeThemeTargetKey builds that key, and the displayable, restorable and recovery checks rebuild
 * it from an operation to compare. recoverEyeThemeOperation turns an operation's normalized status
 * into a success, unconfirmed, failed or poll action for the screen.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.ApiException
import com.garnonex.baize.data.BaizeDevice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.cloudBorder
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.util.LruCache
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.material3.OutlinedButton
import com.garnonex.baize.data.AssetsOtaOperation
import com.garnonex.baize.data.EyeAssetsUpgradeResponse
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.theme.BaizeUi
import java.util.Locale

// State read and write helpers used by the screen, and a helper that clears the pending request strings.

private fun readCatalog(state: MutableState<EyeThemeCatalog?>): EyeThemeCatalog? = state.value

private fun readTheme(state: MutableState<EyeTheme>): EyeTheme = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readPageState(state: MutableState<ThemePageState>): ThemePageState = state.value

private fun readFilter(state: MutableState<String?>): String? = state.value

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDarkPreview(state: MutableState<Boolean>): Boolean = state.value

private fun writeDarkPreview(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAll(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingWallpaper(state: MutableState<String?>): String? = state.value

private fun readPendingPreview(state: MutableState<String?>): String? = state.value

private fun readPendingExport(state: MutableState<String?>): String? = state.value

private fun readPendingImport(state: MutableState<String?>): String? = state.value

private fun writePendingRequestId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writePendingTargetKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writePendingOperationId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The internal setters below let the suspend loader and other callers write screen state outside a
 * composable; each one only assigns the value it is given.
 */
internal fun setCatalog(state: MutableState<EyeThemeCatalog?>, value: EyeThemeCatalog?) {
    state.value = value
}

internal fun setInstalling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPageState(state: MutableState<ThemePageState>, value: ThemePageState) {
    state.value = value
}

internal fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setTheme(state: MutableState<EyeTheme?>, value: EyeTheme?) {
    state.value = value
}

internal fun currentMessage(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Resets the pending request id, target key and operation id to null.
internal fun clearPendingRequest(
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>
) {
    // Only the pending request id, target key and operation id go back to null, in that
    // order.
    writePendingRequestId(pendingRequestId, null)
    writePendingTargetKey(pendingTargetKey, null)
    writePendingOperationId(pendingOperationId, null)
}

/**
 * Runs one catalog load and returns the loaded catalog, or null when the load failed, was
 * superseded by a newer generation, came back for another device, or finished under a different
 * user or membership scope. Firmware, selection and category are written before the device and
 * user checks, so they can change even when null is returned.
 */
internal suspend fun loadCatalog(
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice?,
    pageState: androidx.compose.runtime.MutableState<ThemePageState>,
    firmwareState: androidx.compose.runtime.MutableState<String?>,
    selectedTheme: androidx.compose.runtime.MutableState<EyeTheme?>,
    confirmInstall: androidx.compose.runtime.MutableState<Boolean>,
    pendingRequestId: androidx.compose.runtime.MutableState<String?>,
    pendingTargetKey: androidx.compose.runtime.MutableState<String?>,
    pendingOperationId: androidx.compose.runtime.MutableState<String?>,
    selectedCategoryIdState: androidx.compose.runtime.MutableState<String?>,
    catalogState: androidx.compose.runtime.MutableState<EyeThemeCatalog?>,
    legacyFallback: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
): EyeThemeCatalog? {
    // Both values are captured before any await, so the check near the end can tell whether the
    // signed-in user or the membership scope changed while requests were running.
    val expectedUserId = model.state.value.user?.id
    val expectedMembershipScope = model.api.captureMembershipScope()
    // A newer load invalidates this one, even for the same user.
    val generationSnapshot = generation.next()
    fun isCurrent(): Boolean = generation.isLatest(generationSnapshot)
    // LOADING is set before the first request; the success and error branches replace it, while a
    // superseded load returns null and leaves the page state to the newer load.
    pageState.value = ThemePageState.LOADING
    return try {
        // A failed device refresh falls back to the known firmware version.
        val fetchedFirmware = try {
            model.api.device(deviceId).firmwareVersion
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // treated as a failed device refresh.
            throw exception
        } catch (exception: Exception) {
            null
        }
        // Order of preference is the freshly fetched version, then the passed device's version,
        // then whatever firmwareState already held; if all three are null the value is null, which
        // isEyeThemeFirmwareReady treats as not ready.
        val firmwareVersion = fetchedFirmware ?: device?.firmwareVersion ?: firmwareState.value
        // The device call was a suspension point, so a newer load may have started; returning here
        // keeps firmwareState written only by the latest load.
        if (!isCurrent()) return null
        firmwareState.value = firmwareVersion
        val initial = model.api.eyeThemeCatalog(deviceId, expectedMembershipScope)
        // An empty theme list gets exactly one retry after one second; if the retry is also empty
        // the page ends in EMPTY and no further retry is made.
        val loaded = if (initial.themes.isNotEmpty()) {
            initial
        } else {
            delay(1_000)
            if (!isCurrent()) return null
            model.api.eyeThemeCatalog(deviceId, expectedMembershipScope)
        }
        // Each await creates an interleaving point, so every state write must remain the latest catalog's write too.
        if (!isCurrent()) return null
        // The previous selection survives only when firmware is ready and the new catalog still
        // lists a theme with the same id|assetsVersion key that is compatible and not installed.
        // Example: selection owl|2 while the catalog now lists owl|3, so the keys differ and
        // selection becomes null.
        val active = selectedTheme.value
        val activeTargetKey = active?.let { eyeThemeTargetKey(it) }
        val activeMetadata = activeTargetKey?.takeIf { isEyeThemeFirmwareReady(firmwareVersion) }
        selectedTheme.value =
            activeMetadata?.let { key ->
                loaded.themes.firstOrNull {
                    eyeThemeTargetKey(it) == key && it.compatible && !it.installed
                }
            }
        // The confirm flag and pending request are cleared only when a selection existed and was
        // just dropped; with no earlier selection they are left as they were.
        if (activeTargetKey != null && selectedTheme.value == null) {
            confirmInstall.value = false
            clearPendingRequest(
                pendingRequestId,
                pendingTargetKey,
                pendingOperationId,
            )
        }
        // A remembered category id that the new catalog no longer contains is reset to null, the
        // same as having no category chosen.
        val selectedCategory = selectedCategoryIdState.value?.takeIf { categoryId ->
            loaded.categories.any { it.id == categoryId }
        }
        selectedCategoryIdState.value = selectedCategory
        // A catalog answered for a different device than the one requested is discarded without
        // touching catalogState or the page state.
        if (loaded.deviceId != deviceId) return null
        val finalState = model.state.value
        if (finalState.user?.id != expectedUserId || model.api.captureMembershipScope() != expectedMembershipScope) return null
        // Mark the loaded themes as seen for the account and scope this load started with.
        model.markThemesSeen(loaded, expectedUserId, expectedMembershipScope)
        catalogState.value = loaded
        legacyFallback.value = false
        // After the retry, an empty list gives EMPTY and any themes give NORMAL; the message is
        // cleared in both cases.
        val nextPageState = if (loaded.themes.isEmpty()) ThemePageState.EMPTY else ThemePageState.NORMAL
        pageState.value = nextPageState
        message.value = null
        loaded
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A failure from a superseded load is ignored so it cannot overwrite page state that a
        // newer load owns.
        if (!isCurrent()) return null
        // Only an ApiException with status 404 counts as the legacy case; other status codes and
        // non-API exceptions go to ERROR.
        val isLegacyCatalogMiss = exception is ApiException && exception.statusCode == 404
        if (isLegacyCatalogMiss) {
            // A service without the eye theme catalog keeps the page usable instead of showing an error.
            legacyFallback.value = true
            pageState.value = ThemePageState.NORMAL
            message.value = "当前服务暂未提供眼睛主题目录，请稍后重试"
        } else {
            pageState.value = ThemePageState.ERROR
            // Shows the exception's own message when it has one, otherwise a generic load-failure
            // text.
            message.value = exception.message ?: "眼睛主题加载失败"
        }
        null
    }
}

// Card for one eye theme: preview, name, description and status line. The card is only
// clickable when the theme can be selected.
@Composable
fun ThemeCard(
    theme: EyeTheme, selected: Boolean, installing: Boolean, firmwareReady: Boolean,
    onClick: () -> Unit, preview: @Composable (Modifier) -> Unit
) {
    // The card is clickable only when firmware is ready, the theme is compatible and not
    // installed, and no install is running; a disabled card still shows its status line.
    val selectable = canSelectEyeTheme(theme, installing, firmwareReady)
    val borderColor = if (selected) secondaryDeepBlue else cloudBorder
    // Above 1.3x font scale the line limits are lifted so enlarged text is not cut off; at exactly
    // 1.3 the limits still apply.
    val isLargeFontScale = LocalDensity.current.fontScale > 1.3f
    val sharedTextStyle = TextStyle(
        fontSize = 12.sp,
        fontFamily = BaizeFonts.text,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    // Reserve room for two lines of description so cards line up
    val descriptionMinHeight = with(LocalDensity.current) {
        // A two-line sample string is measured in the description style, and its pixel height is
        // converted to dp with the current density.
        rememberTextMeasurer().measure("国\n国", sharedTextStyle)
            .size.height.toDp()
    }
    // Remembered on theme and firmwareReady only, because the description never reads selected or
    // installing. Its checks follow the same order as the status text: installed, then
    // incompatible, then firmware.
    val semantics = remember(theme, firmwareReady) {
        {
                s: SemanticsPropertyReceiver ->
            s.contentDescription = "眼睛主题：${theme.name}" + when {
                theme.installed -> "，已使用，不可重复安装"
                !theme.compatible -> "，暂不适配"
                !firmwareReady -> "，请先升级固件"
                else -> ""
            }
        }
    }
    // clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so the whole card, padding included, is the touch target.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) secondarySoftBlue else Color.White)
            .border(if (selected) 2.dp else 1.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(enabled = selectable, onClick = onClick)
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // The preview slot is given a fixed 120dp height so cards line up whatever the caller
        // draws inside it.
        preview(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)))
        Text(
            theme.name, color = secondaryInk,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = if (isLargeFontScale) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            theme.description.ifBlank { "眼睛动画主题" }, color = secondaryMuted,
            style = sharedTextStyle,
            modifier = Modifier
                .heightIn(min = descriptionMinHeight),
            maxLines = if (isLargeFontScale) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis
        )
        // Precedence is installed, then incompatible, then firmware, then selected; an
        // incompatible theme shows the server's compatibility reason when one is given.
        val status = when {
            theme.installed -> "已使用"
            !theme.compatible -> theme.compatibilityReason ?: "暂不适配"
            !firmwareReady -> "请先升级固件"
            selected -> "已选择"
            else -> "选择"
        }
        Text(
            status,
            color = when {
                theme.installed -> androidx.compose.ui.graphics.Color(0xFF34C759)
                selected -> secondaryDeepBlue
                else -> secondaryMuted
            },
            fontSize = 12.sp,
            maxLines = if (isLargeFontScale) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Loads and shows a theme preview image; the placeholder retries by bumping the retry counter,
// which is a key of the producer and restarts it.
@Composable
internal fun EyePreview(
    model: BaizeViewModel,
    previewUrl: String?,
    themeName: String,
    modifier: Modifier,
) {
    // Remembered per previewUrl, so switching to another URL starts again at zero retries.
    var retryCount by remember(previewUrl) { mutableStateOf(0) }
    val previewState = produceState<EyePreviewLoadState>(
        initialValue = EyePreviewLoadState.Loading,
        key1 = previewUrl,
        key2 = retryCount,
    ) {
        // Resetting to Loading on each restart makes a retry show the spinner instead of keeping
        // the old placeholder.
        value = EyePreviewLoadState.Loading
        value = try {
            // A null byte array and a null decode result both end as Unavailable; decoding runs on
            // Dispatchers.Default so bitmap work stays off the main thread.
            model.api.eyeThemePreview(previewUrl)?.let { bytes ->
                withContext(Dispatchers.Default) { decodeEyePreview(bytes) }
            }?.let(EyePreviewLoadState::Ready) ?: EyePreviewLoadState.Unavailable
        } catch (error: CancellationException) {
            // Rethrown so a restart caused by a key change cancels the old load instead of marking
            // it Unavailable.
            throw error
        } catch (_: Exception) {
            // Any other failure shows the placeholder, whose button increments retryCount and
            // starts the load again.
            EyePreviewLoadState.Unavailable
        }
    }
    val loadState = previewState.value
    Box(
        modifier = modifier
            .background(secondarySoftBlue)
            .semantics { contentDescription = "$themeName 预览" },
        contentAlignment = Alignment.Center,
    ) {
        when (val state = loadState) {
            is EyePreviewLoadState.Ready -> Image(
                bitmap = state.bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            EyePreviewLoadState.Loading -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            EyePreviewLoadState.Unavailable -> PreviewPlaceholder { retryCount += 1 }
        }
    }
}

/**
 * Shows a light row and a dark row; the dark row's preview depends on the night mode, and Off or
 * any mode not listed falls to the placeholder that opens night editing.
 */
@Composable
private fun MyEyeThemesContent(
    nightMode: EyeNightMode,
    nightEntry: EyeNightThemeEntry,
    previewConfig: LruCache<EyeNightStyleKnobs, EyeNightThemeConfig>,
    onOpenLibrary: () -> Unit,
    onEditNight: () -> Unit,
    onApplyThemedNight: () -> Unit,
    onApplyRealtime: () -> Unit,
    onEditDay: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EyeThemeLine(
            "浅色",
            "护眼浅色主题",
        ) { PreviewPlaceholder(onEditDay) }

        EyeThemeLine(
            "深色",
            if (nightMode == EyeNightMode.Off) "深色模式" else "夜间模式",
        ) {
            when (nightMode) {
                EyeNightMode.Themed -> EyeNightPreviewThumbPrebaked(nightEntry, previewConfig)
                EyeNightMode.Realtime -> EyeRealtimePreviewHero()
                EyeNightMode.Auto -> EyeAutoPreviewHero()
                else -> PreviewPlaceholder(onEditNight)
            }
        }
    }
}

/**
 * Shared by failed previews and unset theme rows; the button runs onClick, which is a retry in
 * EyePreview and an edit action in MyEyeThemesContent.
 */
@Composable
private fun PreviewPlaceholder(onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Simple eye icon: outline, iris and a white highlight line across it.
        Canvas(Modifier.size(32.dp)) {
            val w = size.width
            // Sizes follow the canvas width: a 32dp canvas at density 2 is 64px, giving an edge of
            // 46.08px, an oval 36.864px tall and an iris radius of about 8.29px. The oval's height
            // is 0.8·edge, so subtracting edge/2.5 (its half height) keeps it centered vertically.
            val edge = w * 0.72f
            val left = center.x - edge / 2f
            val top = center.y - edge / 2.5f
            drawOval(
                color = secondaryDeepBlue.copy(alpha = 0.15f),
                topLeft = Offset(left, top),
                size = Size(edge, edge * 0.8f),
                style = Stroke(width = 4f),
            )
            drawCircle(
                color = secondaryDeepBlue.copy(alpha = 0.75f),
                radius = edge * 0.18f,
                center = center,
            )
            drawLine(
                color = Color.White,
                start = center.copy(x = center.x - edge * 0.18f),
                end = center.copy(x = center.x + edge * 0.18f),
                strokeWidth = 4f,
                cap = StrokeCap.Round,
            )
        }
        Text("预览暂不可用", color = secondaryMuted, fontSize = 11.sp)
        // The 48dp minimum height keeps a usable touch target even though vertical content padding
        // is zero.
        TextButton(
            modifier = Modifier.heightIn(min = 48.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            onClick = onClick,
        ) {
            Text("重试或设置", fontSize = 11.sp, color = secondaryDeepBlue)
        }
    }
}

@Composable
internal fun EyeThemeCategoryChip(title: String, active: Boolean, onClick: () -> Unit) {
    // The outer Box carries the 48dp minimum height, the selected state and the Button role, so
    // the touch area is larger than the padded pill drawn inside it.
    Box(Modifier.heightIn(min = 48.dp).semantics { selected = active }.clickable(
        role = Role.Button, onClick = onClick,
    ), contentAlignment = Alignment.Center) {
        Text(
            title,
            color = if (active) secondaryDeepBlue else secondaryMuted,
            fontSize = 17.sp,
            modifier = Modifier
                .background(if (active) secondarySoftBlue else Color.White, CircleShape)
                .border(1.dp, cloudBorder, CircleShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}

/**
 * Shown in the legacy case after a 404 on the catalog; retry and version check are disabled while
 * checking, and the back button stays enabled.
 */
@Composable
internal fun LegacyThemeFallback(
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

internal val materialThemeColorError: Color get() = Color(0xFFB3261E)

/**
 * firmwareReady defaults to true, so callers that omit it only check compatibility, installed
 * state and whether an install is running.
 */
fun canSelectEyeTheme(theme: EyeTheme, installing: Boolean, firmwareReady: Boolean = true): Boolean =
    firmwareReady && theme.compatible && !theme.installed && !installing

// Compares the parsed firmware version against MIN_EYE_THEME_FIRMWARE_VERSION; a pre-release suffix at the same version is not enough.
fun isEyeThemeFirmwareReady(version: String?): Boolean {
    // The pattern takes a leading dotted number and whether a hyphen follows it, ignoring the
    // rest. Null, blank input or text not starting with a digit fails the match and returns false.
    val match = Regex("""(\d+(?:\.\d+)*)(-?).*""").matchEntire(version?.trim().orEmpty()) ?: return false
    // A part too large for Int makes toIntOrNull return null, and the non-local return then makes
    // the whole function return false.
    val current = match.groupValues[1].split('.').map { it.toIntOrNull() ?: return false }
    val minimum = MIN_EYE_THEME_FIRMWARE_VERSION.split('.').map { it.toInt() }
    // Missing parts compare as 0, so 1.2 equals 1.2.0. If the minimum were 1.2.0: 1.2.1 gives +1
    // and passes, 1.2 gives 0 and passes, 1.2-beta gives 0 with a hyphen and fails, and 1.1.9
    // gives -1 and fails.
    val comparison = (0 until maxOf(current.size, minimum.size)).asSequence()
        .map { index -> current.getOrElse(index) { 0 }.compareTo(minimum.getOrElse(index) { 0 }) }
        .firstOrNull { it != 0 } ?: 0
    val preRelease = match.groupValues[2] == "-"
    return comparison > 0 || (comparison == 0 && !preRelease)
}

fun eyeThemeApplyLabel(petName: String): String = "" + petName

fun eyeThemeConfirmation(petName: String, themeName: String): String =
    "" + petName + "" + themeName + ""

/**
 * Polling needs an online device and an operation with a non-blank id, assets scope and a
 * non-terminal state; an offline device or a missing operation stops polling.
 */
fun shouldPollEyeTheme(response: EyeAssetsUpgradeResponse): Boolean {
    if (!response.deviceOnline) return false
    val operation = response.operation ?: return false
    return operation.normalizedOperationId.isNotBlank() &&
        operation.normalizedScope == "assets" &&
        !operation.isTerminal
}

/**
 * The separator format must match what the displayable and restorable checks rebuild from an
 * operation's target fields. Example: id owl and version 3 give "owl|3".
 */
fun eyeThemeTargetKey(theme: EyeTheme): String = "${theme.id}|${theme.assetsVersion}"

// Reuses the existing request id only while the target stays the same.
fun resolveEyeThemeRequestId(
    currentTargetKey: String?,
    currentRequestId: String?,
    targetKey: String,
    newRequestId: String,
): String = currentRequestId?.takeIf { currentTargetKey == targetKey } ?: newRequestId

/**
 * Both the current id and the assets version must match, so the same theme at another version does
 * not count as installed.
 */
fun isEyeThemeInstalled(catalog: EyeThemeCatalog, target: EyeTheme): Boolean =
    catalog.currentThemeId == target.id && catalog.currentAssetsVersion == target.assetsVersion

/**
 * Status is trimmed, lowercased with Locale.ROOT and has hyphens turned into underscores, so "
 * Succeeded " matches. Success also needs catalogInstalled to be true.
 */
fun isConfirmedThemeSuccess(operationStatus: String, catalogInstalled: Boolean): Boolean {
    val successStates = setOf("succeeded", "completed", "installed")
    return operationStatus.trim().lowercase(Locale.ROOT).replace('-', '_') in successStates && catalogInstalled
}

/**
 * Stricter overload: the operation needs a non-blank id, a success state and assets scope, must
 * target exactly this theme id and version, and the catalog's current theme must match the target
 * too.
 */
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

/**
 * Same target test without the id, success or catalog checks, so it also matches operations that
 * are still running or have failed.
 */
internal fun isEyeThemeOperationTargetMatch(operation: AssetsOtaOperation, target: EyeThemeOperationTarget): Boolean =
    operation.normalizedScope == "assets" &&
        operation.targetThemeId == target.themeId &&
        operation.targetVersion == target.assetsVersion

// An operation is displayable only when its id and its "themeId|version" key match the expected ones.
fun isEyeThemeOperationDisplayable(
    operation: AssetsOtaOperation?,
    expectedOperationId: String?,
    expectedTargetKey: String?,
): Boolean {
    // The expected id is trimmed before comparison; a null, empty or blank expected id or target
    // key returns false straight away.
    val id = expectedOperationId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return false
    val target = expectedTargetKey?.takeIf { it.isNotBlank() }
        ?: return false
    // The operation's target id and version must both be non-blank; either one null or blank makes
    // the result false through the elvis.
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

/**
 * When either expectation is given, the displayable check runs with those values, so a missing
 * partner value fails. With neither, the operation's own id and key serve as the expectation,
 * which passes for a non-empty id, assets scope and a non-blank target.
 */
fun isEyeThemeOperationRestorable(
    operation: AssetsOtaOperation?,
    expectedOperationId: String?,
    expectedTargetKey: String?,
): Boolean {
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
    return isEyeThemeOperationDisplayable(operation, operationId, targetKey)
}

/**
 * Not installed returns false at once. With an operation, the strict success check decides;
 * without one, only a response status of up_to_date after trimming, lowercasing and hyphen
 * replacement counts. Either way the catalog must also show the target installed.
 */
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
        responseStatus?.trim()?.lowercase()?.replace('-', '_') == "up_to_date"
    }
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

/**
 * Returns null when the catalog carries no operation; a non-assets scope becomes an unconfirmed
 * result with no target, asking the user to refresh.
 */
internal fun recoverEyeThemeOperation(catalog: EyeThemeCatalog): EyeThemeOperationRecovery? {
    val operation = catalog.operation ?: return null
    if (operation.normalizedScope != "assets") {
        return EyeThemeOperationRecovery(EyeThemeRecoveryAction.UNCONFIRMED, message = "更新目标已变化，请刷新后重试")
    }
    // Normalized the same way as the success check, so "rolled-back" matches rolled_back.
    val status = operation.status.trim().lowercase().replace('-', '_')
    // The target is null unless both id and version are non-blank; its display name falls back to
    // a generic label when the catalog does not list the theme.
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
            // A success status whose target is missing, or whose catalog shows another current
            // theme, stays unconfirmed rather than success.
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
            // Failure statuses carry the server's error reason when present, otherwise a generic
            // failure message.
            EyeThemeOperationRecovery(
                EyeThemeRecoveryAction.FAILED,
                target,
                operation.normalizedOperationId,
                operation.errorReason ?: "眼睛主题更新失败",
            )
        }
        "downloading", "validating", "reboot_pending", "queued", "checking" -> {
            // Running statuses poll only when there is a target and a non-blank id; without them
            // the user is asked to refresh instead.
            if (target != null &&
                operation.normalizedOperationId.isNotBlank() &&
                operation.normalizedScope == "assets"
            ) {
                EyeThemeOperationRecovery(EyeThemeRecoveryAction.POLL, target, operation.normalizedOperationId)
            } else {
                EyeThemeOperationRecovery(
                    action = EyeThemeRecoveryAction.UNCONFIRMED,
                    message = "更新目标已变化，请刷新后重试",
                )
            }
        }
        "no_update" -> {
            // no_update means the device reports nothing installed for the request, so the result
            // stays unconfirmed with a refresh hint.
            EyeThemeOperationRecovery(
                EyeThemeRecoveryAction.UNCONFIRMED,
                target,
                operation.normalizedOperationId,
                "设备未安装所选主题，请刷新后重试",
            )
        }
        else -> {
            // Unknown statuses keep polling while the operation is not terminal and has a target
            // and id; otherwise they end as unconfirmed.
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
    // Looks up the current id among the listed themes; a null current id, or one not in the list,
    // gives the historical-resource label.
    return catalog.currentThemeId?.let { currentId ->
        catalog.themes.firstOrNull { it.id == currentId }?.name
    } ?: "当前眼睛（历史资源）"
}
