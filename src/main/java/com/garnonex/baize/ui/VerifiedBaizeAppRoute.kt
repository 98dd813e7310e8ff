package com.garnonex.baize.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DiaryDebugFixture

@Composable
internal fun VerifiedBaizeApp(
    viewModel: BaizeViewModel,
    nav: NavHostController,
    diaryDebugFixture: DiaryDebugFixture?,
) {
    // Route strings from the tabs go to the navigation controller; the Profile tab's own paths are first
    // mapped to the registered destinations they stand for, and one that stands for none does nothing.
    MainTabs(
        viewModel = viewModel,
        diaryDebugFixture = diaryDebugFixture,
        onRoute = { route -> mainTabDestination(route, viewModel.state.value.selectedDevice?.id)?.let { nav.navigate(it) } },
    )
}

/** The registered route for a route string from the main tabs, or null when it has none. */
internal fun mainTabDestination(route: String, selectedDeviceId: String?): String? = when (route) {
    "/settings/identity" -> "profile-edit"
    "/membership" -> "membership"
    "/settings" -> selectedDeviceId?.let { "settings/$it" }
    "/settings/about" -> "about"
    "/circles" -> null
    else -> route
}
