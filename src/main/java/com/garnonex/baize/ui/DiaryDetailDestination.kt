/*
 * Shows one diary entry's detail screen, reading the device and diary ids from the route arguments
 * and passing the optional debug fixture's detail and device values alongside the shared view
 * model.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DiaryDebugFixture
import com.garnonex.baize.ui.screens.DiaryDetailScreen

class DiaryDetailDestination(
    private val viewModel: BaizeViewModel,
    private val diaryDebugFixture: DiaryDebugFixture?,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Each missing argument falls back to an empty string, so both ids reach the screen
        // non-null.
        val deviceId = backStackEntry.arguments?.getString("deviceId") ?: ""
        val diaryId = backStackEntry.arguments?.getString("diaryId") ?: ""
        val onBack = remember(nav) { DiaryDetailBackAction(controller = nav) }
        DiaryDetailScreen(
            viewModel = viewModel,
            deviceId = deviceId,
            diaryId = diaryId,
            debugDetail = diaryDebugFixture?.detail,
            debugDevice = diaryDebugFixture?.device,
            onBack = onBack,
        )
    }
}
