/*
 * Draws the home screen: the main home content fills the space above the navigation bar, and a
 * dimmed quick menu is laid over it when asked for. Every input comes in through the constructor.
 * Most inputs are passed on to HomeScreenBoxContent, whose Content() does the main drawing. This
 * class does not own the menu's visibility. Each way of closing the menu calls
 * onQuickMenuVisibilityChange(false), and the caller decides what happens. The overlay is emitted
 * after the main content, so a stacking parent draws it on top.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnonex.baize.AppState
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.NewUserTaskHomeEntry
import com.garnonex.baize.data.NewUserTaskProgress
import com.garnonex.baize.data.UserIntimacy
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.theme.BaizeUi

/**
 * The class implements a composable function type, so an instance can be passed wherever a
 * composable lambda is expected. Its fields are read only while invoke runs.
 */
internal class HomeScreenMenuContent(
    private val showQuickMenu: Boolean,
    private val hasQuickMenuActions: Boolean,
    private val onQuickMenuVisibilityChange: (Boolean) -> Unit,
    private val device: BaizeDevice?,
    private val state: AppState,
    private val confirmedEmpty: Boolean,
    private val onBind: () -> Unit,
    private val onRetry: () -> Unit,
    private val showPreparation: MutableState<Boolean>,
    private val actions: @Composable () -> Unit,
    private val localPreview: Boolean,
    private val heroActive: Boolean,
    private val petName: String,
    private val heroForceFailure: Boolean,
    private val showDeviceStatus: MutableState<Boolean>,
    private val onSwitchDevice: () -> Unit,
    private val intimacy: UserIntimacy,
    private val relationshipProgress: Float?,
    private val taskEntry: NewUserTaskHomeEntry,
    private val onNewUserTask: () -> Unit,
    private val progress: NewUserTaskProgress?,
    private val onSettings: (String) -> Unit,
    private val canAddFromMenu: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bottom padding keeps HomeContentBottomClearance free above the navigation-bar inset
        // for the content drawn inside.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = HomeContentBottomClearance),
        ) {
            // Content() runs with HomeScreenBoxContent as its receiver inside the constraints
            // scope. The menu-only inputs are not passed here: hasQuickMenuActions, onSettings and
            // canAddFromMenu.
            with(HomeScreenBoxContent(
                device = device,
                state = state,
                confirmedEmpty = confirmedEmpty,
                onBind = onBind,
                onRetry = onRetry,
                onQuickMenuVisibilityChange = onQuickMenuVisibilityChange,
                showPreparation = showPreparation,
                actions = actions,
                localPreview = localPreview,
                heroActive = heroActive,
                showQuickMenu = showQuickMenu,
                petName = petName,
                heroForceFailure = heroForceFailure,
                showDeviceStatus = showDeviceStatus,
                onSwitchDevice = onSwitchDevice,
                intimacy = intimacy,
                relationshipProgress = relationshipProgress,
                taskEntry = taskEntry,
                onNewUserTask = onNewUserTask,
                progress = progress,
            )) { Content() }
        }
        // The overlay needs both flags to be true. If showQuickMenu is true but there are no
        // actions, no overlay is drawn, and the flag still reaches the box content.
        if (
            showQuickMenu &&
            hasQuickMenuActions
        ) {
            val density = LocalDensity.current
            // The top inset is read in pixels and converted to dp so it can be subtracted from the
            // fixed offset below.
            val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
            // This is a full-screen scrim. A tap that no menu button consumes reaches this
            // clickable and closes the menu.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.38f))
                    .clickable { onQuickMenuVisibilityChange(false) },
                contentAlignment = Alignment.TopStart,
            ) {
                // The top padding is added on top of statusBarsPadding. With a 24.dp status bar,
                // top is max(59 − 24, 12) = 35.dp, so the column starts 59.dp from the edge. With
                // a 50.dp bar, 59 − 50 = 9 is raised to 12.dp.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(
                            start = 0.dp,
                            top = if (device != null) {
                                // Offset below the status bar, but never less than 12.dp.
                                maxOf(48.dp + 11.dp - statusBarHeight, 12.dp)
                            } else {
                                // Without a device the offset is a fixed 18.dp below the status
                                // bar.
                                18.dp
                            },
                            end = BaizeUi.screenHorizontal,
                            bottom = 74.dp,
                        )
                        .verticalScroll(rememberScrollState())
                        .testTag("home-menu-actions"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The open-state more button is the first item, and tapping it closes the
                    // menu.
                    HomeMoreButton(
                        isOpen = true,
                        onClick = { onQuickMenuVisibilityChange(false) },
                    )
                    if (device != null) {
                        // The notice is looked up by device id. A missing entry or a false any
                        // leaves the button unhighlighted.
                        val notice = state.updateNotices[device.id]
                        QuickMenuButton(
                            icon = BaizeIconSymbol.Settings,
                            label = "幼灵设置",
                            enabled = true,
                            highlighted = notice?.any == true,
                            onClick = {
                                onSettings(device.id)
                                onQuickMenuVisibilityChange(false)
                            },
                        )
                    }
                    // Adding a device does things the other way round: the menu closes first and
                    // onBind runs after it.
                    if (canAddFromMenu) {
                        QuickMenuButton(
                            icon = SemanticIconId.Add,
                            label = "添加新幼灵",
                            enabled = true,
                            onClick = {
                                onQuickMenuVisibilityChange(false)
                                onBind()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * This is the space kept under the home content, inside the navigation-bar padding.
 */
private val HomeContentBottomClearance = 62.dp
