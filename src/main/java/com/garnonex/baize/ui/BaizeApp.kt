/*
 * Picks one screen from the view model state, checking in this order: a loading page while the
 * session is restoring, a retry-or-logout page when restoring failed and there is no user, the
 * auth screen when there is no user, and otherwise the signed-in app. A non-null diaryDebugFixture
 * skips both no-user checks. The signed-in path starts work that reruns on every resume and wraps
 * VerifiedBaizeApp in IdentityLoginGateScreen. VerifiedBaizeApp starts its own resumed work, keyed
 * on the device list, and hosts every navigation route. MainTabs keeps the selected tab and
 * quick-menu state and stacks the kept-alive Home tab, the animated Diary and Profile tabs, and
 * the bottom bar.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.garnonex.baize.AppState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DiaryDebugFixture
import com.garnonex.baize.ui.screens.AuthScreen
import com.garnonex.baize.ui.screens.DiaryScreen
import com.garnonex.baize.ui.screens.IdentityLoginGateScreen
import com.garnonex.baize.ui.screens.ProfileScreen
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.cloud

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate

@Composable
fun BaizeApp(
    viewModel: BaizeViewModel,
    diaryDebugFixture: DiaryDebugFixture? = null,
) {
    // collectAsState recomposes this function on each state emission, so every branch below is
    // checked again whenever restoring, user or sessionRestoreError change.
    val state by viewModel.state.collectAsState()
    if (state.restoring) {
        LoadingPage()
        return
    }
    // Copied into a local val because state is a delegated property, so the compiler cannot
    // smart-cast state.sessionRestoreError to non-null in the condition and the call below.
    val restoreMessage = state.sessionRestoreError
    // Restoring the session failed: offer a retry or a logout instead of the login form.
    if (state.user == null && restoreMessage != null && diaryDebugFixture == null) {
        SessionRestoreFailurePage(
            message = restoreMessage,
            onRetry = viewModel::restoreSession,
            onLogout = viewModel::logout,
        )
        return
    }
    // With a debug fixture and no user this check fails, so fixture mode goes on to the identity
    // gate with state.user still null.
    if (state.user == null && diaryDebugFixture == null) {
        AuthScreen(
            state,
            viewModel::login,
            viewModel::register,
            viewModel::sendSmsCode,
            viewModel::verifySmsCode,
            viewModel::resetPassword,
        )
        return
    }

    // Restarts the resumed work when the user, the membership scope or the lifecycle owner changes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The result is used only as an effect key: a different value cancels the running effect below
    // and launches a new one.
    val identityLifecycleGeneration = viewModel.api.captureMembershipScope()
    LaunchedEffect(viewModel, state.user?.id, identityLifecycleGeneration, lifecycleOwner) {
        // This check runs inside the effect, so with no user (fixture mode), or in the
        // provisioning-guide test or visual preview, the effect still launches but ends at once.
        if (state.user == null || viewModel.isProvisioningGuideTest || viewModel.isVisualPreview) {
            return@LaunchedEffect
        }
        // repeatOnLifecycle runs the block each time the owner reaches RESUMED and cancels it when
        // the owner drops below that, so baizeAppResumedWork restarts on every resume until the
        // effect is cancelled.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            baizeAppResumedWork(viewModel)
        }
    }

    // VerifiedBaizeApp is passed as the gate's content, so its effects and NavHost exist only
    // while the gate composes that content.
    IdentityLoginGateScreen(viewModel) {
        VerifiedBaizeApp(viewModel, diaryDebugFixture)
    }
}

@Composable
private fun VerifiedBaizeApp(
    viewModel: BaizeViewModel,
    diaryDebugFixture: DiaryDebugFixture?,
) {
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts the resumed work when the user, a device or its firmware version changes.
    val deviceInventory = state.devices.map { it.id to it.firmwareVersion }
    LaunchedEffect(viewModel, state.user?.id, deviceInventory, lifecycleOwner) {
        if (state.user == null || viewModel.isProvisioningGuideTest || viewModel.isVisualPreview) {
            return@LaunchedEffect
        }
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // state is read through its delegate when each resumed run starts, so every run gets
            // the value current at that resume, not the one from launch.
            verifiedBaizeAppResumedWork(state, viewModel)
        }
    }
    // rememberNavController keeps the back stack across recompositions. The graph starts at "main"
    // and each route below maps a string to a route function.
    val navController = rememberNavController()
    NavHost(navController, startDestination = "main") {
        composable("main") {
            mainRoute(viewModel, diaryDebugFixture, navController)
        }
        composable("add") {
            addRoute(viewModel, navController)
        }
        // Routes with an {id} path segment only match when a value is present in that position;
        // the value reaches the route as a String argument.
        composable(
            "network/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            networkRoute(viewModel, navController)
        }
        composable("devices") {
            devicesRoute(viewModel, navController)
        }
        composable("switch-devices") {
            switchDevicesRoute(viewModel, navController)
        }
        composable(
            "developer/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            developerRoute(viewModel, navController)
        }
        composable("app-settings") {
            appSettingsRoute(navController)
        }
        composable("identity") {
            identityRoute(viewModel, navController)
        }
        composable("minor-mode") {
            minorModeRoute(viewModel, navController)
        }
        composable("privacy") {
            privacyRoute(viewModel, navController)
        }
        composable("membership") {
            membershipRoute(viewModel, navController)
        }
        composable("membership-history") {
            membershipHistoryRoute(viewModel, navController)
        }
        composable("membership-hardware-code") {
            membershipHardwareCodeRoute(viewModel, navController)
        }
        composable("membership-redemptions") {
            membershipRedemptionsRoute(viewModel, navController)
        }
        composable("profile-edit") {
            profileEditRoute(viewModel, navController)
        }
        composable("about") {
            aboutRoute(navController)
        }
        composable("account") {
            accountRoute(viewModel, navController)
        }
        composable("password") {
            passwordRoute(viewModel, navController)
        }
        composable("fortune") {
            fortuneRoute(viewModel, navController)
        }
        composable("support") {
            supportRoute(viewModel, navController)
        }
        composable(PublicAppRoute.NewUserTask.path) {
            newUserTaskRoute(viewModel, navController)
        }
        composable(
            "device/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            deviceRoute(viewModel, navController)
        }
        composable(
            "settings/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            settingsRoute(viewModel, navController)
        }
        composable(
            "preferences/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            preferencesRoute(viewModel, navController)
        }
        composable(
            "sound/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            soundRoute(viewModel, navController)
        }
        composable(
            "updates/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            updatesRoute(viewModel, navController)
        }
        composable(
            "eye-themes/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) {
            eyeThemesRoute(viewModel, navController)
        }
        // date is a query parameter, nullable and defaulting to null, so "list/{kind}/{id}"
        // without "?date=" still matches and the route sees a null date.
        composable(
            "list/{kind}/{id}?date={date}",
            arguments = listOf(
                navArgument("kind") { type = NavType.StringType },
                navArgument("id") { type = NavType.StringType },
                navArgument("date") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) {
            listRoute(viewModel, navController)
        }
        // This route takes two path arguments, deviceId and diaryId. The Diary tab navigates here
        // with strings built by diaryDetailRoute.
        composable(
            DIARY_DETAIL_ROUTE_PATTERN,
            arguments = listOf(
                navArgument("deviceId") { type = NavType.StringType },
                navArgument("diaryId") { type = NavType.StringType },
            ),
        ) {
            diaryDetailScreen(viewModel, diaryDebugFixture, navController)
        }
    }
}

/**
 * Centers an error panel whose action calls onRetry, with a separate centered text button below
 * that calls onLogout.
 */
@Composable
private fun SessionRestoreFailurePage(
    message: String,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
) {
    BaizeBackground {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = BaizeUi.screenHorizontal),
            verticalArrangement = Arrangement.Center,
        ) {
            BaizeStatePanel(
                kind = BaizeStateKind.Error,
                title = "暂时无法恢复登录",
                detail = message,
                actionLabel = "重新连接",
                onAction = onRetry,
            )
            TextButton(
                onClick = onLogout,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { baizeAppLogoutLabel() }
        }
    }
}

@Composable
internal fun MainTabs(
    viewModel: BaizeViewModel,
    diaryDebugFixture: DiaryDebugFixture?,
    onRoute: (String) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // Keyed on the fixture name, so switching to a different fixture picks the starting tab again.
    // Otherwise the choice is saved across configuration changes. For example, with no fixture and
    // no visual preview the start is Home; in visual preview with initialTab "profile" it is
    // Profile.
    val selectedTab = rememberSaveable(diaryDebugFixture?.name) {
        mutableStateOf(
            when {
                diaryDebugFixture != null -> MainTab.Diary
                viewModel.isVisualPreview &&
                    MultiSpiritDebugEnvironment.initialTab == "diary" -> MainTab.Diary
                viewModel.isVisualPreview &&
                    MultiSpiritDebugEnvironment.initialTab == "profile" -> MainTab.Profile
                else -> MainTab.Home
            },
        )
    }
    // Keyed by user id, so the quick menu starts closed again when a different user signs in, but
    // survives configuration changes for the same user.
    val quickMenuExpanded = rememberSaveable(state.user?.id) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // These vars delegate to the saved MutableState objects, so assigning tab or quickMenuOpen
        // writes straight into the saveable state.
        var tab by selectedTab
        var quickMenuOpen by quickMenuExpanded
        // Home stays composed across tab switches; it is only hidden while another tab is selected.
        RetainedHomeTab(selected = tab == MainTab.Home) {
            HomeTabContent(
                viewModel = viewModel,
                state = state,
                onRoute = onRoute,
                quickMenuExpanded = quickMenuExpanded,
                selectedTab = selectedTab,
            )
        }

        // Only Diary and Profile animate here. Home is an empty Box because its real content lives
        // in RetainedHomeTab, so switching to Home fades from the other tab to an empty box over
        // the kept-alive Home.
        AnimatedContent(targetState = tab, label = "main-tab") { visibleTab ->
            when (visibleTab) {
                MainTab.Home -> Box(Modifier.fillMaxSize())
                // The three callbacks open a diary detail, the device switcher, or companion
                // content for a kind, device and date.
                MainTab.Diary -> DiaryScreen(viewModel, diaryDebugFixture, { deviceId, diaryId ->
                    onRoute(diaryDetailRoute(deviceId, diaryId))
                }, { onRoute("switch-devices") }, { kind, deviceId, date ->
                    onRoute(companionContentRoute(kind, deviceId, date))
                })
                MainTab.Profile -> ProfileScreen(state.selectedDevice, viewModel.state.collectAsState(), onRoute)
            }
        }
        // Drawn last so it stays on top, aligned to the bottom. onDismissMenu is set only when
        // Home is selected and the quick menu is open, and it closes the menu. On Diary, or with
        // the menu closed, it is null.
        MainNavigationBar(
            tab = tab,
            onTabSelected = { tab = it },
            modifier = Modifier.align(Alignment.BottomCenter),
            onDismissMenu = if (tab == MainTab.Home && quickMenuOpen) {
                { quickMenuOpen = false }
            } else {
                null
            },
        )
    }
}

/**
 * Keeps content composed when it is not selected, so its remembered state and effects survive tab
 * switches. Hidden content is still measured but not placed, so it is not drawn. Its semantics are
 * cleared, which keeps it out of accessibility services and semantics-based tests.
 */
@Composable
internal fun RetainedHomeTab(
    selected: Boolean,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            // Hidden content is removed from the semantics tree.
            .then(if (selected) Modifier else Modifier.clearAndSetSemantics { })
            .layout { measurable, constraints ->
                // Always measure; place the content only while selected.
                val placeable = measurable.measure(constraints)
                // The reported size is the measured size even when nothing is placed, so the Box
                // keeps the same footprint whichever tab is selected.
                layout(placeable.width, placeable.height) {
                    if (selected) placeable.placeRelative(0, 0)
                }
            },
    ) {
        content()
    }
}

/**
 * A flat rectangular surface in cloud with no shadow, tagged "main-navigation-bar" for tests. It
 * passes tab, selection and menu dismissal straight to MainNavigationBarItems.
 */
@Composable
internal fun MainNavigationBar(
    tab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
    onDismissMenu: (() -> Unit)? = null,
) {
    Surface(
        modifier = modifier.testTag("main-navigation-bar"),
        shape = RectangleShape,
        color = cloud,
        shadowElevation = 0.dp,
    ) {
        BoxWithConstraints(
            modifier = Modifier.drawBehind {
                // Hairline along the top edge of the bar.
                drawLine(
                    color = secondaryMuted.copy(alpha = 0.14f),
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx(),
                )
            },
        ) {
            MainNavigationBarItems(
                tab = tab,
                onTabSelected = onTabSelected,
                onDismissMenu = onDismissMenu,
            )
        }
    }
}
