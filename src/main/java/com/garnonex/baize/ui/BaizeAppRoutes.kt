package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DiaryDebugFixture

// The destinations of BaizeApp's NavHost. Each shows its screen through its route class, which reads the
// entry's arguments and builds the back actions. Inside a NavHost destination the lifecycle owner is the
// destination's back-stack entry.

@Composable
private fun currentEntry(): NavBackStackEntry = LocalLifecycleOwner.current as NavBackStackEntry

@Composable
internal fun baizeAppLogoutLabel() = Text("退出登录")

@Composable
internal fun mainRoute(viewModel: BaizeViewModel, diaryDebugFixture: DiaryDebugFixture?, nav: NavHostController) =
    VerifiedBaizeApp(viewModel, nav, diaryDebugFixture)

@Composable
internal fun AnimatedContentScope.addRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    AddDeviceDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.networkRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    AddDeviceRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.devicesRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceManagementDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.switchDevicesRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceSelectionDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.developerRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeveloperSettingsDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.appSettingsRoute(nav: NavHostController) =
    AppSettingsDestination(nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.identityRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    IdentityRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.minorModeRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    MinorModeRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.privacyRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    PrivacyRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.membershipRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    MembershipOverviewRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.membershipHistoryRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    MembershipHistoryRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.membershipHardwareCodeRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    HardwareRedemptionRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.membershipRedemptionsRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    MembershipRedemptionsDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.profileEditRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    AccountProfileDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.aboutRoute(nav: NavHostController) =
    AboutDestination(nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.accountRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    AccountSecurityDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.passwordRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    PasswordSettingsDestination(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.fortuneRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DailyFortuneContent(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.supportRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    SupportContent(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.newUserTaskRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    NewUserTaskContent(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.deviceRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceDetailContent(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.settingsRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceSettingsHubContent(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.preferencesRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceSettingsRouteWithFlag(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.soundRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceSettingsRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.updatesRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    DeviceUpdatesRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.eyeThemesRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    EyeThemeRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.listRoute(viewModel: BaizeViewModel, nav: NavHostController) =
    ListContentRoute(viewModel, nav).invoke(this, currentEntry())

@Composable
internal fun AnimatedContentScope.diaryDetailScreen(
    viewModel: BaizeViewModel,
    diaryDebugFixture: DiaryDebugFixture?,
    nav: NavHostController,
) = DiaryDetailDestination(viewModel, diaryDebugFixture, nav).invoke(this, currentEntry())
