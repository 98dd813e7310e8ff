/*
 * Builds the app settings page and the minor-mode page, whose status and PIN form are driven by a
 * MinorModeController wired to the view model's API. MinorModeScreen collects app state, builds
 * the controller keyed by the current user id and membership scope, and renders from the
 * controller's state flow. The entered PIN and confirmation live in local Compose state that is
 * cleared on stop, when the page is disposed, whenever the mode revision changes and before the
 * explanation opens. Depending on the known mode, the page shows the identity notice, the PIN form
 * or the refresh content, and the last two get read and write access to the same two fields.
 */
package com.garnonex.baize.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import com.garnonex.baize.data.MinorModePageState
import com.garnonex.baize.ui.secondaryInk
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MinorMode
import com.garnonex.baize.data.MinorModeController
import com.garnonex.baize.data.MinorModeGateway
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue

/**
 * Settings page: the two links from AppSettingsItems inside one full-width glass panel under a
 * detail header with a back action.
 */
@Composable
fun AppSettingsScreen(
    onBack: () -> Unit,
    onMinorMode: () -> Unit,
    onIdentity: () -> Unit
) {
    DetailPage("设置", onBack) {
        GlassPanel(Modifier.fillMaxWidth()) {
            AppSettingsItems(onMinorMode, onIdentity)
        }
    }
}

@Composable
fun MinorModeScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onSupport: () -> Unit,
    onIdentity: () -> Unit = {}
) {
    val appState by viewModel.state.collectAsState()
    // Captured again on every recomposition, so a change in the returned scope becomes a new
    // remember key below and replaces the controller.
    val sessionScope = viewModel.api.captureMembershipScope()
    val sessionId = appState.user?.id
    // 用户或会员请求范围变化时重建 controller。
    val controller = remember(sessionId, sessionScope) {
        MinorModeController(
            gateway = object : MinorModeGateway {
                override suspend fun read(scope: MembershipRequestScope): MinorMode =
                    viewModel.api.minorMode(scope)

                override suspend fun enable(
                    pin: String,
                    confirmation: String,
                    revision: Long,
                    scope: MembershipRequestScope
                ): MinorMode = viewModel.api.enableMinorMode(
                    pin,
                    confirmation,
                    revision,
                    scope
                )

                override suspend fun disable(
                    pin: String,
                    revision: Long,
                    scope: MembershipRequestScope
                ): MinorMode = viewModel.api.disableMinorMode(
                    pin,
                    revision,
                    scope
                )
            },
            userId = { viewModel.state.value.user?.id },
            scope = viewModel.api::captureMembershipScope,
            invalidateSession = {
                viewModel.logout("登录状态已失效，请重新登录")
            }
        )
    }
    val state by controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on controller, so a new user or scope gets a new controller and also starts with an
    // empty PIN, an empty confirmation and the explanation closed.
    var pin by remember(controller) { mutableStateOf("") }
    var confirmation by remember(controller) { mutableStateOf("") }
    var showingExplanation by remember(controller) { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // 页面处于前台时保持状态同步。
    LaunchedEffect(controller, lifecycle) {
        // repeatOnLifecycle cancels the block when the page drops below RESUMED and starts it
        // again on return, so keepControllerSynced runs only while the page is in the foreground.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            controller.keepControllerSynced()
        }
    }

    // 进入后台或离开页面时清空已输入的密码。
    DisposableEffect(lifecycle, controller) {
        // The observer only writes the state; onDispose removes it and clears both fields, so a
        // PIN does not survive the controller or lifecycle changing.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                pin = ""
                confirmation = ""
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            pin = ""
            confirmation = ""
        }
    }

    val currentMode = state.mode
    // Runs on first composition and on any change of the revision key, including a change to or
    // from null. For example, a revision going from 3 to 4 after enabling clears both fields.
    LaunchedEffect(currentMode?.revision) {
        pin = ""
        confirmation = ""
    }
    // The explanation takes over the whole composable; BackHandler makes system back close it
    // instead of leaving the page, and the early return skips the detail page.
    if (showingExplanation) {
        BackHandler { showingExplanation = false }
        ProtectionExplanationScreen(
            item = ProtectionExplanation.MinorMode,
            onBack = { showingExplanation = false }
        )
        return
    }

    DetailPage("未成年人模式", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The order of the branches decides the label: loading wins even when a mode is known,
            // and identityEnforced is checked before enabled, so a mode that is both shows the
            // identity label.
            ProtectionStatus(
                when {
                    state.loading -> "正在确认"
                    currentMode == null -> "状态待确认"
                    currentMode.identityEnforced -> "实名保护已开启"
                    currentMode.enabled -> "已开启"
                    else -> "未开启"
                }
            )
            state.error?.let { ProtectionNotice("状态需要重新确认", it) }
            state.notice?.let {
                Text(
                    text = it,
                    color = secondaryDeepBlue,
                    fontSize = 14.sp
                )
            }
            // With identity enforcement there is no PIN form; any other known mode gets the form,
            // and a null mode gets the refresh content.
            if (currentMode?.identityEnforced == true) {
                ProtectionGroup { IdentityGroup(onIdentity) }
            } else if (currentMode != null) {
                ProtectionGroup {
                    EnabledGroup(
                        mode = currentMode,
                        pin = StateRef({ pin }, { pin = it }),
                        confirmation = StateRef({ confirmation }, { confirmation = it }),
                        scope = scope,
                        controller = controller,
                        state = state
                    )
                }
            } else {
                ProtectionGroup {
                    DefaultGroup(
                        pin = StateRef({ pin }, { pin = it }),
                        confirmation = StateRef({ confirmation }, { confirmation = it }),
                        scope = scope,
                        controller = controller,
                        state = state
                    )
                }
            }

            ProtectionLink(
                "未成年人模式说明",
                Modifier.testTag("minor-mode-explanation")
            ) {
                // Clears both fields before the explanation opens, so no entered PIN is kept
                // behind it.
                pin = ""
                confirmation = ""
                showingExplanation = true
            }
            ProtectionDivider()
            // Only the label depends on identity enforcement; both labels call the same onSupport.
            ProtectionLink(
                if (currentMode?.identityEnforced == true) "帮助与售后" else "忘记密码",
                Modifier.testTag("minor-mode-support"),
                onSupport
            )
        }
    }
}

/** The settings page's two links: minor mode and identity. */
@Composable
private fun AppSettingsItems(onMinorMode: () -> Unit, onIdentity: () -> Unit) {
    ProtectionLink("未成年人模式", Modifier.testTag("app-settings-minor-mode"), onMinorMode)
    ProtectionLink("实名认证", Modifier.testTag("app-settings-identity"), onIdentity)
}

/** Protection set by identity: no PIN controls, only the way to the identity page. */
@Composable
private fun ColumnScope.IdentityGroup(onIdentity: () -> Unit) {
    Text(
        text = "14–17周岁的实名认证结果已自动开启保护，不能使用密码关闭。",
        color = secondaryInk,
        fontSize = 15.sp,
    )
    ProtectionLink("前往实名认证", Modifier.testTag("minor-mode-identity"), onIdentity)
}

/** A known mode: the PIN form that turns it on or off. */
@Composable
private fun ColumnScope.EnabledGroup(
    mode: MinorMode,
    pin: MutableState<String>,
    confirmation: MutableState<String>,
    scope: CoroutineScope,
    controller: MinorModeController,
    state: MinorModePageState,
) {
    // rememberUpdatedState gives the form a State whose value is replaced with the newest page
    // state on each recomposition, so code launched in scope can read the current state instead of
    // the one captured at launch.
    MinorModeFormContent(pin, mode, confirmation, scope, controller, rememberUpdatedState(state))
}

/** No mode known yet: checking it, or the way to check it again. */
@Composable
private fun ColumnScope.DefaultGroup(
    pin: MutableState<String>,
    confirmation: MutableState<String>,
    scope: CoroutineScope,
    controller: MinorModeController,
    state: MinorModePageState,
) {
    // Same as in EnabledGroup: the refresh content gets an updated State of the page state,
    // together with the shared PIN fields and the screen's coroutine scope.
    MinorModeRefreshContent(pin, confirmation, scope, controller, rememberUpdatedState(state))
}
