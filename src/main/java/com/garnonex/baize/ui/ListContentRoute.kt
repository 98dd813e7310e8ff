/*
 * Shows the list content screen from three back-stack arguments: "kind" and "id", each defaulting
 * to an empty string, and an optional "date". Back pops the stack, and opening a diary pushes the
 * route built by diaryDetailRoute.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.ListContentScreen
import com.garnonex.baize.ui.screens.parseDialogueInitialDate

class ListContentRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // parseDialogueInitialDate receives null when "date" is absent. onOpenDiary passes the
        // device id and diary id it is given to diaryDetailRoute, so popping the diary screen
        // returns to this list.
        ListContentScreen(
            viewModel = viewModel,
            kind = entry.arguments?.getString("kind") ?: "",
            deviceId = entry.arguments?.getString("id") ?: "",
            onBack = ListContentRoutePopBack(nav),
            onOpenDiary = { deviceId, diaryId ->
                nav.navigate(diaryDetailRoute(deviceId, diaryId))
            },
            initialDialogueDate =
                parseDialogueInitialDate(entry.arguments?.getString("date")),
        )
    }
}
