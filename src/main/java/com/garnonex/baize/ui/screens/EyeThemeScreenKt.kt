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
import kotlinx.coroutines.launch

const val EYE_THEME_REBOOT_NOTICE =
    "更新眼睛主题时，设备会短暂重启，请保持供电和网络稳定。"
const val MIN_EYE_THEME_FIRMWARE_VERSION = "2.2.5"

@Composable
fun EyeThemeScreen(
    viewModel: BaizeViewModel,
    id: String,
    onBack: () -> Unit
) {
    val catalogState = remember { mutableStateOf<EyeThemeCatalog?>(null) }
    val selectedTheme = remember { mutableStateOf<EyeTheme?>(null) }
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val pageState = remember { mutableStateOf(ThemePageState.LOADING) }
    val message = remember { mutableStateOf<String?>(null) }
    val confirmInstall = remember { mutableStateOf(false) }
    val showFallbackHint = remember { mutableStateOf(false) }
    val applying = remember { mutableStateOf(false) }
    // Saved across activity recreation, unlike the other state here, so a theme install already
    // sent can be picked up again when the screen is rebuilt.
    val pendingCommandId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingTargetKey = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingOperationId = rememberSaveable { mutableStateOf<String?>(null) }
    val firmwareVersion = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val state by viewModel.state.collectAsState()
    // Prefers the device list; selectedDevice is used only when its id matches. A device found in
    // neither stays null.
    val device = state.devices.firstOrNull { it.id == id } ?: state.selectedDevice?.takeIf { it.id == id }
    // A missing device counts as offline.
    val deviceOnline = device?.resolvedOnlineStatus == "online"
    // Keyed on id and seeded with the current status, so the first composition is not taken as an
    // offline-to-online transition.
    val wasDeviceOnline = remember(id) { mutableStateOf(deviceOnline) }
    // One generation object per device id, shared by every catalog load and by the install path
    // below.
    val loadGeneration = remember(id) { EyeThemeCatalogLoadGeneration() }
    val firmwareReady = isEyeThemeFirmwareReady(firmwareVersion.value)
    val petName = device?.resolvedPetName ?: "幼灵"

    // Keyed on pageState, so the device snapshot is refreshed each time the page enters SUCCESS.
    LaunchedEffect(id, pageState.value) {
        if (pageState.value == ThemePageState.SUCCESS) viewModel.refreshSelectedDeviceSnapshot(id)
    }
    LaunchedEffect(id) {
        loadAndResumeCatalog(
            viewModel, loadGeneration, id, device, pageState, firmwareVersion, selectedTheme,
            confirmInstall, pendingCommandId, pendingTargetKey, pendingOperationId, selectedCategory,
            catalogState, showFallbackHint, message
        )
    }
    // Reload once the device comes back online, unless a load or install is already running.
    LaunchedEffect(deviceOnline) {
        // Store the new status before the check so the next change is compared against this one.
        val wasOnline = wasDeviceOnline.value
        wasDeviceOnline.value = deviceOnline
        // Only an offline-to-online edge reloads; a reload is skipped while LOADING or INSTALLING
        // so it does not run on top of them.
        if (!wasOnline && deviceOnline &&
            pageState.value != ThemePageState.LOADING &&
            pageState.value != ThemePageState.INSTALLING
        ) {
            loadAndResumeCatalog(
                viewModel, loadGeneration, id, device, pageState, firmwareVersion, selectedTheme,
                confirmInstall, pendingCommandId, pendingTargetKey, pendingOperationId, selectedCategory,
                catalogState, showFallbackHint, message
            )
        }
    }
    // Fires on the first resume too, so opening the screen can start this load alongside the
    // LaunchedEffect(id) one.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The lifecycle callback is not a suspend function, so the load runs in the composition
        // scope.
        scope.launch {
            loadAndResumeCatalog(
                viewModel, loadGeneration, id, device, pageState, firmwareVersion, selectedTheme,
                confirmInstall, pendingCommandId, pendingTargetKey, pendingOperationId, selectedCategory,
                catalogState, showFallbackHint, message
            )
        }
    }

    val catalog = catalogState.value
    val allThemes = catalog?.themes.orEmpty()
    // A null category means all themes. Ties on sortOrder fall back to id so equal entries keep a
    // fixed order.
    val themes = allThemes
        .filter { selectedCategory.value == null || it.categoryId == selectedCategory.value }
        .sortedWith(compareBy<EyeTheme> { it.sortOrder }.thenBy { it.id })
    val categories = catalog?.categories.orEmpty()
        .sortedWith(compareBy<EyeThemeCategory> { it.sortOrder }.thenBy { it.id })
    // Above 1.3x font scale the cards use one full-width column.
    val isCompactGrid = LocalDensity.current.fontScale > 1.3f
    val columns = if (isCompactGrid) {
        GridCells.Fixed(1)
    } else {
        // With 360dp of width, 16dp padding on each side leaves 328dp; (328 + 14) / (145 + 14)
        // gives 2 columns.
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
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ThemeCategoryTabs(
                        categories = categories,
                        selectedCategory = selectedCategory.value,
                        onSelected = { selectedCategory.value = it }
                    )
                }

                // INSTALLING and SUCCESS both use the else branch, so the theme list stays visible
                // during an install.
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
                            scope.launch {
                                loadAndResumeCatalog(
                                    viewModel, loadGeneration, id, device, pageState, firmwareVersion,
                                    selectedTheme, confirmInstall, pendingCommandId, pendingTargetKey,
                                    pendingOperationId, selectedCategory, catalogState, showFallbackHint, message
                                )
                            }
                        }
                    }

                    else -> {
                        // A catalog with no themes at all is kept apart from a category filter
                        // that matches none.
                        if (catalog == null || allThemes.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyPanel(title = "眼睛主题暂不可用")
                            }
                        } else if (themes.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyPanel(title = "当前分类暂无主题")
                            }
                        } else {
                            // Theme ids key the items, so they must be unique within the list.
                            items(themes, key = { it.id }) { theme ->
                                ThemeCard(
                                    theme = theme,
                                    category = categories.firstOrNull { it.id == theme.categoryId },
                                    firmwareReady = firmwareReady,
                                    enabled = !applying.value && pageState.value != ThemePageState.INSTALLING,
                                    onSelect = {
                                        selectedTheme.value = theme
                                        confirmInstall.value = true
                                    }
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

    // Read into a local so the confirm callback gets a non-null theme even if the selection
    // changes later.
    val theme = selectedTheme.value
    if (confirmInstall.value && theme != null) {
        SecondaryDialog(
            onDismiss = { confirmInstall.value = false },
            title = "应用眼睛主题",
            confirmText = "确认应用",
            onConfirm = {
                confirmInstall.value = false
                scope.launch {
                    applyEyeTheme(
                        viewModel, loadGeneration, id, theme, firmwareReady, petName, pageState, message,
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
