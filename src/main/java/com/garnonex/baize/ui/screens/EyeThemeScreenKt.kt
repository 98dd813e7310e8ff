/*
 * Shows a device's eye theme catalog as a grid, lets the user pick and confirm a theme, and
 * follows the install until the catalog reports an outcome. EyeThemeScreen keeps all page state in
 * Compose MutableState holders and passes those same holders to the suspend helpers, which write
 * results back so the grid recomposes. Loads go through loadAndResumeCatalog, which can resume an
 * install the catalog still records. A confirmed choice goes from applyEyeTheme to confirmInstall
 * to runEyeThemeInstall, and pollInstall reads its progress. The pending request id, target key
 * and operation id record an install in flight: they are cleared on success, failure, a no-update
 * result or a refused confirm, and kept when the result is unconfirmed.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.EyeThemeCategory
import com.garnonex.baize.ui.SecondaryCloud
import com.garnonex.baize.ui.SecondaryMuted
import com.garnonex.baize.ui.SecondaryTopBar
import com.garnonex.baize.ui.resolvedPetName
import com.garnonex.baize.ui.theme.BaizeUi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.EyeAssetsPollingPolicy
import com.garnonex.baize.data.EyeAssetsUpdateState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.garnonex.baize.data.BaizeDevice
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * Shown as the last full-width grid item in every page state, after whatever the state branch
 * above it adds.
 */
const val EYE_THEME_REBOOT_NOTICE =
    "更新眼睛主题时，设备会短暂重启，请保持供电和网络稳定。"
const val MIN_EYE_THEME_FIRMWARE_VERSION = "2.2.5"

/**
 * Builds the theme grid from the catalog and the selected category, and shows a confirm dialog
 * once a card is tapped. It starts catalog loads on first entry, when the device comes back
 * online, on resume and on retry.
 */
@Composable
fun EyeThemeScreen(
    viewModel: BaizeViewModel,
    deviceId: String,
    onBack: () -> Unit
) {
    val catalogState = remember { mutableStateOf<EyeThemeCatalog?>(null) }
    val selectedTheme = remember { mutableStateOf<EyeTheme?>(null) }
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    // Starts as LOADING, so the first frame shows the loading panel while the
    // LaunchedEffect(deviceId) load runs. The resume and reconnect guards below also read this
    // state.
    val pageState = remember { mutableStateOf(ThemePageState.LOADING) }
    val message = remember { mutableStateOf<String?>(null) }
    val confirmInstall = remember { mutableStateOf(false) }
    val showFallbackHint = remember { mutableStateOf(false) }
    val applying = remember { mutableStateOf(false) }
    // These three use rememberSaveable, unlike the states above, so an in-flight install's
    // identifiers survive recreation and loadAndResumeCatalog can check them against the operation
    // the catalog reports.
    val pendingCommandId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingTargetKey = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingOperationId = rememberSaveable { mutableStateOf<String?>(null) }
    val firmwareVersion = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val state by viewModel.state.collectAsState()
    // Looks in the device list first and falls back to selectedDevice only when its id matches, so
    // device stays null for an unknown id.
    val device = state.devices.firstOrNull { it.id == deviceId } ?: state.selectedDevice?.takeIf { it.id == deviceId }
    // An unknown device, or any status other than exactly "online", counts as offline.
    val deviceOnline = device?.resolvedOnlineStatus == "online"
    // Starts equal to the current status, so the first run of LaunchedEffect(deviceOnline) sees no
    // change and adds no second load. Keyed by deviceId, so switching devices resets it.
    val wasDeviceOnline = remember(deviceId) { mutableStateOf(deviceOnline) }
    // Keyed by deviceId, so each device gets its own generation. Every load and confirmInstall
    // share this one object.
    val loadGeneration = remember(deviceId) { EyeThemeCatalogLoadGeneration() }
    val firmwareReady = isEyeThemeFirmwareReady(firmwareVersion.value)
    val petName = device?.resolvedPetName ?: "幼灵"

    // Restarts on every pageState change but refreshes the device snapshot only on reaching
    // SUCCESS. For example, INSTALLING to SUCCESS triggers one refresh, and UNCONFIRMED triggers
    // none.
    LaunchedEffect(deviceId, pageState.value) {
        if (pageState.value == ThemePageState.SUCCESS) viewModel.refreshSelectedDeviceSnapshot(deviceId)
    }
    LaunchedEffect(deviceId) {
        // Uses the device value from the composition that launched the effect. Later
        // recompositions do not update it for this call.
        loadAndResumeCatalog(
            viewModel, loadGeneration, deviceId, device, pageState, firmwareVersion, selectedTheme,
            confirmInstall, pendingCommandId, pendingTargetKey, pendingOperationId, selectedCategory,
            catalogState, showFallbackHint, message
        )
    }
    // Reload once the device comes back online, unless a load or install is already running.
    LaunchedEffect(deviceOnline) {
        // The previous value is read before it is overwritten, so only an offline-to-online change
        // passes the check below. Online-to-offline only records the new value.
        val wasOnline = wasDeviceOnline.value
        wasDeviceOnline.value = deviceOnline
        if (!wasOnline && deviceOnline &&
            pageState.value != ThemePageState.LOADING &&
            pageState.value != ThemePageState.INSTALLING
        ) {
            loadAndResumeCatalog(
                viewModel, loadGeneration, deviceId, device, pageState, firmwareVersion, selectedTheme,
                confirmInstall, pendingCommandId, pendingTargetKey, pendingOperationId, selectedCategory,
                catalogState, showFallbackHint, message
            )
        }
    }
    // Fires on the first resume too, but a reload is skipped while LOADING or INSTALLING so it
    // does not run alongside the LaunchedEffect(deviceId) load or an install poll.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (pageState.value == ThemePageState.LOADING || pageState.value == ThemePageState.INSTALLING) {
            return@LifecycleEventEffect
        }
        // Launched in the composition's scope, so leaving the screen cancels the load.
        scope.launch {
            loadAndResumeCatalog(
                viewModel, loadGeneration, deviceId, device, pageState, firmwareVersion, selectedTheme,
                confirmInstall, pendingCommandId, pendingTargetKey, pendingOperationId, selectedCategory,
                catalogState, showFallbackHint, message
            )
        }
    }

    val catalog = catalogState.value
    val allThemes = catalog?.themes.orEmpty()
    // A null selectedCategory shows every theme. Equal sortOrder values fall back to id, so two
    // themes with sortOrder 2 and ids "b" and "a" appear as "a", "b".
    val themes = allThemes
        .filter { selectedCategory.value == null || it.categoryId == selectedCategory.value }
        .sortedWith(compareBy<EyeTheme> { it.sortOrder }.thenBy { it.id })
    val categories = catalog?.categories.orEmpty()
        .sortedWith(compareBy<EyeThemeCategory> { it.sortOrder }.thenBy { it.id })
    // Above 1.3x font scale the grid uses one fixed column. At exactly 1.3 it still uses adaptive
    // columns of at least 145dp each.
    val isCompactGrid = LocalDensity.current.fontScale > 1.3f
    val columns = if (isCompactGrid) {
        GridCells.Fixed(1)
    } else {
        GridCells.Adaptive(145.dp)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SecondaryCloud),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SecondaryTopBar("眼睛主题", onBack)
            LazyVerticalGrid(
                columns = columns,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The category tabs span the whole row, whatever the column count, and they stay
                // visible in every page state.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ThemeCategoryTabs(
                        categories = categories,
                        selectedCategory = selectedCategory.value,
                        onSelected = { selectedCategory.value = it }
                    )
                }

                // Every state other than LOADING and FAILED falls to the else branch and lists
                // themes. That includes INSTALLING, SUCCESS and UNCONFIRMED.
                when (pageState.value) {
                    ThemePageState.LOADING -> item(span = { GridItemSpan(maxLineSpan) }) {
                        LoadingPanel("正在读取眼睛主题。")
                    }

                    ThemePageState.FAILED -> item(span = { GridItemSpan(maxLineSpan) }) {
                        ErrorPanel(
                            title = "主题目录服务暂时不可用",
                            message = "主题目录服务暂时不可用，请稍后重新加载",
                            retryText = "重新加载"
                        ) {
                            // Retry goes through the same loadAndResumeCatalog call as the other
                            // loads, so it can also resume a recorded operation.
                            scope.launch {
                                loadAndResumeCatalog(
                                    viewModel, loadGeneration, deviceId, device, pageState, firmwareVersion,
                                    selectedTheme, confirmInstall, pendingCommandId, pendingTargetKey,
                                    pendingOperationId, selectedCategory, catalogState, showFallbackHint, message
                                )
                            }
                        }
                    }

                    else -> {
                        // A missing catalog and a catalog with no themes share one panel. A filter
                        // that matches nothing gets a separate panel.
                        if (catalog == null || allThemes.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyPanel(title = "眼睛主题暂不可用")
                            }
                        } else if (themes.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyPanel(title = "当前分类暂无主题")
                            }
                        } else {
                            // Items are keyed by theme id, so cards keep their identity when the
                            // category filter or sort order changes. A tap only records the theme
                            // and opens the dialog; nothing is sent until the user confirms.
                            items(themes, key = { it.id }) { theme ->
                                ThemeCard(
                                    theme = theme,
                                    selected = selectedTheme.value?.id == theme.id,
                                    installing = applying.value || pageState.value == ThemePageState.INSTALLING,
                                    firmwareReady = firmwareReady,
                                    onClick = {
                                        selectedTheme.value = theme
                                        confirmInstall.value = true
                                    },
                                    preview = { EyePreviewSlot(viewModel, theme)(it) }
                                )
                            }
                        }
                    }
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    SpecialPageNotice(EYE_THEME_REBOOT_NOTICE)
                }
            }
        }
    }

    // Read into a local so the non-null check and the launched apply use the same theme, even if
    // selectedTheme changes before the coroutine runs.
    val theme = selectedTheme.value
    if (confirmInstall.value && theme != null) {
        // Dismissing only closes the dialog and keeps selectedTheme, so the card stays marked as
        // selected.
        SecondaryDialog(
            onDismissRequest = { confirmInstall.value = false },
            title = "应用眼睛主题",
            confirmText = "确认应用",
            onConfirm = {
                confirmInstall.value = false
                scope.launch {
                    applyEyeTheme(
                        viewModel, loadGeneration, deviceId, theme, firmwareReady, petName, pageState, message,
                        pendingCommandId, pendingTargetKey, pendingOperationId, selectedTheme, catalogState,
                        showFallbackHint
                    )
                }
            },
            dismissText = "取消"
        ) {
            Text(
                eyeThemeConfirmation(petName, theme.name),
                color = SecondaryMuted,
                fontSize = BaizeUi.body
            )
        }
    }
}

// Polls the eye theme catalog once a second until the install of the requested theme is
// confirmed, fails or is superseded, and updates the screen state after each poll.
internal suspend fun pollInstall(
    model: BaizeViewModel,
    deviceId: String,
    catalogState: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
    pageState: MutableState<ThemePageState>,
    message: MutableState<String?>,
    selectedTheme: MutableState<EyeTheme?>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    operationId: String,
    target: EyeThemeOperationTarget,
) {
    // Attempts never overlap because each one finishes its request before the next delay. After
    // MAX_ATTEMPTS attempts with no outcome, the loop ends and falls through to the unconfirmed
    // result below.
    repeat(EyeAssetsPollingPolicy.MAX_ATTEMPTS) { attempt ->
        if (attempt > 0) delay(EyeAssetsPollingPolicy.INTERVAL_MS)
        // Any error other than cancellation skips to the next attempt, and return@repeat acts as
        // continue. Cancellation is rethrown so that leaving the screen stops polling instead of
        // counting as a failed poll.
        val catalog = try {
            model.api.eyeThemeCatalog(deviceId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            return@repeat
        }
        // Each successful poll replaces the shown catalog and clears legacyFallback before the
        // operation is checked, including polls that end the loop.
        setCatalog(catalogState, catalog)
        setInstalling(legacyFallback, false)
        val operation = catalog.operation
        val currentId = operation?.normalizedOperationId
        // A recorded operation with a different id means a newer request replaced this one.
        // Polling stops, and the pending identifiers are kept.
        if (operation != null && currentId != operationId) {
            setPageState(pageState, ThemePageState.UNCONFIRMED)
            setMessage(message, "更新操作已被替换，请刷新后重试")
            return
        }
        // Same operation id but a different theme or assets version is treated like a replacement.
        // The page is left unconfirmed rather than failed.
        if (operation?.normalizedOperationId == operationId && !isEyeThemeOperationTargetMatch(operation, target)) {
            setPageState(pageState, ThemePageState.UNCONFIRMED)
            setMessage(message, "更新目标已变化，请刷新后重试")
            return
        }
        // Success is accepted only for this operation id. It clears the selection and every
        // pending identifier, and that lets LaunchedEffect in the screen refresh the device
        // snapshot.
        if (operation?.normalizedOperationId == operationId && isConfirmedThemeSuccess(operation, target, catalog)) {
            setTheme(selectedTheme, null)
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            setPageState(pageState, ThemePageState.SUCCESS)
            setMessage(message, "已使用：${target.displayName}")
            return
        }
        // On failure, the pending identifiers are cleared but selectedTheme is kept, so the card
        // stays selected for another try. The device's errorReason is shown when it is present.
        if (operation?.normalizedOperationId == operationId && operation.isFailure) {
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            setPageState(pageState, ThemePageState.FAILED)
            setMessage(message, operation.errorReason ?: "眼睛主题更新失败")
            return
        }
        // The status is compared without regard to case, so "NO_UPDATE" also ends polling here.
        if (operation?.normalizedOperationId == operationId && operation.status.equals("no_update", ignoreCase = true)) {
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            setPageState(pageState, ThemePageState.UNCONFIRMED)
            setMessage(message, "设备未安装所选主题，请刷新后重试")
            return
        }
        // A null operation, or any state besides the two listed, keeps the current message. The
        // loop keeps polling when the catalog has no operation yet.
        val next = when (operation?.updateState) {
            EyeAssetsUpdateState.CHECK_QUEUED -> "正在检查主题"
            EyeAssetsUpdateState.PROCESSING -> "正在下载、校验并等待设备重启"
            else -> currentMessage(message)
        }
        setMessage(message, next)
    }
    // Reached only when every attempt ran without an outcome. The pending identifiers stay set, so
    // a later loadAndResumeCatalog can match and resume the same operation.
    setPageState(pageState, ThemePageState.UNCONFIRMED)
    setMessage(message, "更新结果尚未确认，请稍后刷新")
}

/**
 * Also used as the message when loadAndResumeCatalog finds a recorded operation it cannot restore.
 * pollInstall writes the same text inline.
 */
private const val EyeThemeOperationReplacedMessage = "更新操作已被替换，请刷新后重试"
/**
 * Shown when confirmInstall rejects a theme whose state no longer allows installing.
 */
private const val EyeThemeStateChangedMessage = "当前状态已变化，请重新选择主题"

// Loads the catalog, then resumes or reports the operation the device still records.
internal suspend fun loadAndResumeCatalog(
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice?,
    pageState: MutableState<ThemePageState>,
    firmwareVersion: MutableState<String?>,
    selectedTheme: MutableState<EyeTheme?>,
    confirmInstall: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    selectedCategory: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // A null result from loadCatalog ends the call, and loadCatalog has already set the page state
    // itself. The other steps run only with a loaded catalog.
    val catalogValue = loadCatalog(
        model, generation, deviceId, device, pageState, firmwareVersion,
        selectedTheme, confirmInstall, pendingRequestId, pendingTargetKey, pendingOperationId,
        selectedCategory, catalog, legacyFallback, message
    ) ?: return
    // A null recovery means the catalog records nothing to resume, so the state set by loadCatalog
    // stands.
    val recovery = recoverEyeThemeOperation(catalogValue) ?: return
    // The device's recorded operation is checked against the saved pending operation id and target
    // key. If they do not match, this screen does not resume or clear another request's state.
    if (!isEyeThemeOperationRestorable(
            catalogValue.operation,
            pendingOperationId.value,
            pendingTargetKey.value
        )
    ) {
        pageState.value = ThemePageState.UNCONFIRMED
        message.value = EyeThemeOperationReplacedMessage
        return
    }
    when (recovery.action) {
        EyeThemeRecoveryAction.POLL -> {
            // A POLL recovery without a target or an operation id ends the call without changing
            // the page state.
            val target = recovery.target ?: return
            val operation = recovery.operationId ?: return
            // A blank or all-space operation id is stored as null. pollInstall still receives the
            // untrimmed id.
            pendingOperationId.value = operation.trim().ifBlank { null }
            // Built as "themeId|assetsVersion". For example, theme "star" at assets version 3
            // gives "star|3".
            pendingTargetKey.value = "${target.themeId}|${target.assetsVersion}"
            // The theme is matched on both id and assets version. It stays null if the catalog no
            // longer lists that exact version, and resuming still proceeds.
            selectedTheme.value = catalogValue.themes.firstOrNull { it.id == target.themeId && it.assetsVersion == target.assetsVersion }
            pageState.value = ThemePageState.INSTALLING
            message.value = "正在恢复眼睛主题更新"
            // This suspends until polling ends, so the caller's load does not return while the
            // resumed install is being tracked.
            pollInstall(model, deviceId, catalog, legacyFallback, pageState, message, selectedTheme, pendingRequestId, pendingTargetKey, pendingOperationId, operation, target)
        }
        EyeThemeRecoveryAction.SUCCESS -> {
            // Only success clears the selected theme; failure keeps it.
            selectedTheme.value = null
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            pageState.value = ThemePageState.SUCCESS
            message.value = recovery.message
        }
        EyeThemeRecoveryAction.FAILED -> {
            // A failure clears the pending identifiers but keeps selectedTheme, matching the
            // failure branch of pollInstall.
            clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
            pageState.value = ThemePageState.FAILED
            message.value = recovery.message
        }
        // The pending identifiers are kept here, so the next load can check the same operation
        // again.
        EyeThemeRecoveryAction.UNCONFIRMED -> {
            pageState.value = ThemePageState.UNCONFIRMED
            message.value = recovery.message
        }
    }
}

/**
 * Starts a load only from the EMPTY or ERROR state. Every other state, including LOADING and
 * INSTALLING, returns without launching, so the call never adds a load on top of one already
 * running. The arguments are passed by position into loadAndResumeCatalog's parameters.
 */
internal fun launchCatalogLoadIfNeeded(
    scope: CoroutineScope,
    pageState: MutableState<ThemePageState>,
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice?,
    selectedThemeName: MutableState<String?>,
    installedTheme: MutableState<EyeTheme?>,
    operationRestorable: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    catalogError: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    installBlocked: MutableState<Boolean>,
    message: MutableState<String?>
) {
    if (pageState.value == ThemePageState.EMPTY || pageState.value == ThemePageState.ERROR) {
        scope.launch {
            loadAndResumeCatalog(
                model, generation, deviceId, device, pageState, selectedThemeName,
                installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                catalogError, catalog, installBlocked, message
            )
        }
    }
}

/**
 * Adds the library layout to a LazyGridScope: a header, then a single state panel or the theme
 * cards plus a footer. The error, empty and install-progress panels retry through
 * loadAndResumeCatalog in the given scope.
 */
private fun LazyGridScope.buildLibraryGrid(
    themes: List<EyeTheme>,
    installedTheme: MutableState<EyeTheme?>,
    installEnabled: Boolean,
    installedThemes: List<EyeTheme>,
    operationRestorable: MutableState<Boolean>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    device: BaizeDevice?,
    selectedThemeName: MutableState<String?>,
    catalogError: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    installBlocked: MutableState<Boolean>,
    onBack: () -> Unit,
    showInstalledMenu: MutableState<Boolean>,
    deviceName: String
) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        EyeThemeLibraryHeader(
            pageState = pageState.value,
            message = message.value,
            installationAvailable = installEnabled && operationRestorable.value && pendingRequestId.value.isNullOrBlank() &&
                pendingOperationId.value.isNullOrBlank() && pendingTargetKey.value.isNullOrBlank(),
            installedTheme = installedTheme.value,
            installedThemes = installedThemes
        )
    }
    when {
        pageState.value == ThemePageState.LOADING -> item(span = { GridItemSpan(maxLineSpan) }) { ThemeGridPlaceholder(ThemePageState.LOADING) }
        pageState.value == ThemePageState.ERROR -> item(span = { GridItemSpan(maxLineSpan) }) {
            ThemeLibraryError(catalogError.value ?: "眼睛主题加载失败", "重试") {
                scope.launch {
                    loadAndResumeCatalog(
                        model, generation, deviceId, device, pageState, selectedThemeName,
                        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                        catalogError, catalog, installBlocked, message
                    )
                }
            }
        }
        pageState.value == ThemePageState.EMPTY -> item(span = { GridItemSpan(maxLineSpan) }) {
            ThemeLibraryError("暂无可更换的眼睛主题", "刷新") {
                scope.launch {
                    loadAndResumeCatalog(
                        model, generation, deviceId, device, pageState, selectedThemeName,
                        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                        catalogError, catalog, installBlocked, message
                    )
                }
            }
        }
        installBlocked.value -> item(span = { GridItemSpan(maxLineSpan) }) {
            // The progress panel names the installed theme, or falls back to a generic title when
            // none is known.
            ThemeInstallProgress(
                themeName = installedTheme.value?.name ?: "眼睛主题",
                onBack = onBack,
                onViewInstalled = { showInstalledMenu.value = true }
            ) {
                scope.launch {
                    loadAndResumeCatalog(
                        model, generation, deviceId, device, pageState, selectedThemeName,
                        installedTheme, operationRestorable, pendingRequestId, pendingTargetKey, pendingOperationId,
                        catalogError, catalog, installBlocked, message
                    )
                }
            }
        }
        else -> {
            // Cards are keyed by eyeThemeTargetKey instead of id, the same key that is compared
            // with pendingTargetKey below.
            items(themes, key = { eyeThemeTargetKey(it) }) { theme ->
                ThemeCard(
                    theme = theme,
                    selected = installedTheme.value?.id == theme.id,
                    installing = pageState.value == ThemePageState.INSTALLING && pendingTargetKey.value == eyeThemeTargetKey(theme),
                    firmwareReady = installEnabled && operationRestorable.value,
                    onClick = SelectEyeThemeAction(
                        theme, installEnabled && operationRestorable.value, pageState, pendingTargetKey, pendingRequestId, pendingOperationId, installedTheme,
                    ),
                    preview = { EyePreviewSlot(model, theme)(it) }
                )
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryFooter(
                    installEnabled = installEnabled,
                    selectedThemeName = selectedThemeName.value,
                    pageState = pageState.value,
                    message = message.value,
                    catalog = catalog.value,
                    deviceName = deviceName
                )
            }
        }
    }
}

/**
 * Re-checks a confirmed theme, then records the request and launches the install. The call returns
 * right after the launch, and the install runs in the given scope.
 */
private fun confirmInstall(
    installButtonEnabled: Boolean,
    theme: EyeTheme,
    generation: EyeThemeCatalogLoadGeneration,
    scope: CoroutineScope,
    showInstallConfirm: MutableState<Boolean>,
    selectedTheme: MutableState<EyeTheme?>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    message: MutableState<String?>,
    model: BaizeViewModel,
    deviceId: String,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
    petName: String
) {
    showInstallConfirm.value = false
    // A disabled button, an incompatible theme or one already installed goes back to NORMAL. That
    // path clears the selection and all pending identifiers before anything is sent.
    if (!installButtonEnabled || !theme.compatible || theme.installed) {
        selectedTheme.value = null
        clearPendingRequest(pendingRequestId, pendingTargetKey, pendingOperationId)
        pageState.value = ThemePageState.NORMAL
        message.value = EyeThemeStateChangedMessage
        return
    }
    // Called before the page turns INSTALLING and before the request is submitted.
    generation.invalidate()
    pageState.value = ThemePageState.INSTALLING
    message.value = "正在提交主题更新"
    val targetKey = eyeThemeTargetKey(theme)
    // Resubmitting the same target keeps the pending request id.
    val requestId = resolveEyeThemeRequestId(
        currentTargetKey = pendingTargetKey.value,
        currentRequestId = pendingRequestId.value,
        targetKey = targetKey,
        newRequestId = UUID.randomUUID().toString()
    )
    // The target key and request id are stored before the launch, so the saveable state already
    // describes the request while it is submitted.
    pendingTargetKey.value = targetKey
    pendingRequestId.value = requestId
    // runEyeThemeInstall gets the chosen request id and the shared state holders, and reports
    // progress and results through them.
    scope.launch {
        runEyeThemeInstall(
            model, deviceId, theme, requestId, pendingOperationId, pageState, message, catalog,
            selectedTheme, pendingRequestId, pendingTargetKey, legacyFallback, petName
        )
    }
}

// The confirm dialog's action: sends the install through confirmInstall, as a re-check of the
// choice, and returns once the install and its polling have ended.
internal suspend fun applyEyeTheme(
    model: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    deviceId: String,
    theme: EyeTheme,
    firmwareReady: Boolean,
    petName: String,
    pageState: MutableState<ThemePageState>,
    message: MutableState<String?>,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    selectedTheme: MutableState<EyeTheme?>,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
) = coroutineScope {
    // The enabled flag also requires the page not to be INSTALLING, so a confirm during an install
    // takes the reject path in confirmInstall. A throwaway dialog flag is passed because the
    // screen closed its own dialog already. Because the scope is this coroutineScope, the launched
    // install is a child, and the call waits for it.
    confirmInstall(
        firmwareReady && pageState.value != ThemePageState.INSTALLING, theme, generation, this, mutableStateOf(false),
        selectedTheme, pendingRequestId, pendingTargetKey, pendingOperationId, pageState, message, model, deviceId,
        catalog, legacyFallback, petName,
    )
}

// Starts a retry in scope: loadAndResumeCatalog, in that function's argument order.
internal fun eyeThemeScreenRetry(
    scope: CoroutineScope,
    viewModel: BaizeViewModel,
    generation: EyeThemeCatalogLoadGeneration,
    id: String,
    device: BaizeDevice?,
    pendingRequestId: MutableState<String?>,
    pendingTargetKey: MutableState<String?>,
    pendingOperationId: MutableState<String?>,
    statusMessage: MutableState<String?>,
    pageState: MutableState<ThemePageState>,
    firmwareVersion: MutableState<String?>,
    selectedTheme: MutableState<EyeTheme?>,
    confirmApply: MutableState<Boolean>,
    categoryId: MutableState<String?>,
    catalog: MutableState<EyeThemeCatalog?>,
    legacyFallback: MutableState<Boolean>,
) {
    // The returned Job is dropped, so the load can be stopped only by cancelling the scope.
    scope.launch {
        loadAndResumeCatalog(
            viewModel, generation, id, device, pageState, firmwareVersion, selectedTheme, confirmApply,
            pendingRequestId, pendingTargetKey, pendingOperationId, categoryId, catalog, legacyFallback, statusMessage,
        )
    }
}
