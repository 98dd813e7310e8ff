/*
 * Shows the main tabs and turns each route string they request into a navigation call on the given
 * controller.
 */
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
    MainTabs(
        viewModel = viewModel,
        diaryDebugFixture = diaryDebugFixture,
        onRoute = { nav.navigate(it) },
    )
}
