/*
 * Renders the new-user task screen by reading the view model's state and working out which of
 * three tasks are done from the selected device and its stored progress. It then picks a page mode
 * and shows one status card, plus one task card per task when that mode allows. A LaunchedEffect
 * asks the view model to refresh progress each time the screen reaches RESUMED, and it restarts
 * when the user, membership scope, device or a local refresh token changes. The retry button and
 * RefreshProgress outcomes bump that token to force a reload. Both card composables draw inside
 * GlassPanel and use NewUserTaskAction as their pill-shaped button.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.DeviceLoadState
import com.garnonex.baize.ui.AppUIContract
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.NewUserTaskId
import com.garnonex.baize.ui.NewUserTaskOutcome
import com.garnonex.baize.ui.NewUserTaskPageMode
import com.garnonex.baize.ui.SecondaryBackground
import com.garnonex.baize.ui.SecondaryDeepBlue
import com.garnonex.baize.ui.SecondaryInk
import com.garnonex.baize.ui.SecondaryMuted
import com.garnonex.baize.ui.SecondaryPrimary
import com.garnonex.baize.ui.SecondarySoftBlue
import com.garnonex.baize.ui.SecondaryTopBar
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.newUserTaskOutcome
import com.garnonex.baize.ui.newUserTaskPageMode
import com.garnonex.baize.ui.resolvedPetName
import com.garnonex.baize.ui.theme.BaizeUi

/**
 * Derives all task state on every recomposition from viewModel.state. Route changes and going back
 * are passed to the caller through onRoute and onBack, not handled here.
 */
@Composable
fun NewUserTaskScreen(
    viewModel: BaizeViewModel,
    onRoute: (String) -> Unit,
    onBack: () -> Unit
) {
    val state by viewModel.state.collectAsState()
    val device = state.selectedDevice
    // With no selected device, a fixed default name is used, so titles and texts that include the
    // name still render.
    val petName = device?.resolvedPetName ?: "幼灵"
    val tasks = AppUIContract.renderNewUserTasks(petName)
    // Keyed on the device id, so switching devices resets the token to 0. Each increment changes a
    // LaunchedEffect key, which cancels the running effect and starts a new one, so the refresh
    // runs again.
    var refreshToken by remember(device?.id) { mutableIntStateOf(0) }
    // Read again on every recomposition. It is used only as an effect key, so a changed scope
    // restarts the progress refresh.
    val membershipScope = viewModel.api.captureMembershipScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Any key change relaunches this block. That covers a different user, scope, device or token,
    // and a new lifecycle owner.
    LaunchedEffect(state.user?.id, membershipScope, device?.id, refreshToken, lifecycleOwner) {
        // repeatOnLifecycle runs the block each time the lifecycle enters RESUMED and cancels it
        // when the lifecycle drops below RESUMED. Coming back to this screen from another one
        // therefore refreshes progress again.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.refreshNewUserTaskProgressIfResumed()
        }
    }

    val rawProgress = state.newUserTaskProgress
    // Progress only counts when it belongs to the current account and device.
    val progress = rawProgress.takeIf {
        // Progress stored for another account or device counts as null, so it is never shown. When
        // rawProgress is null, both comparisons read null against the ids. For example, with no
        // user and no device, null == null keeps progress null.
        it?.accountId == state.user?.id && it?.deviceId == device?.id
    }
    // && binds tighter than ||. For example, a device with no matching progress gives null !=
    // false, which is true, so the page counts as loading. A device whose progress has
    // loading=false is not loading unless the device list itself is still loading.
    val loading = device != null && progress?.loading != false ||
        state.devicesLoadState == DeviceLoadState.Loading
    // An error in the device's progress takes priority over an error in loading the device list.
    val error = progress?.error ?: state.devicesError

    // Each task has exactly one done flag. MeetBaize counts as done as soon as any device is
    // selected. The other two need progress that matches the account and device and carries the
    // matching flag.
    val statusById = mapOf(
        NewUserTaskId.MeetBaize to (device != null),
        NewUserTaskId.FirstConversation to (progress?.hasDialogue == true),
        NewUserTaskId.FirstCompanionRecord to (progress?.hasDiary == true),
    )
    // Counts the true flags, so the value is 0 to 3. For example, a device plus a dialogue but no
    // diary gives 2.
    val completed = statusById.values.count { it }
    val pageMode = newUserTaskPageMode(
        hasDevice = device != null,
        loading = loading,
        error = error,
        completedCount = completed
    )

    SecondaryBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SecondaryTopBar(
                title = "新手任务",
                onBack = onBack
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = BaizeUi.screenHorizontal, vertical = 0.dp)
                    .padding(top = 18.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "新手任务",
                        color = SecondaryInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = AppUIContract.renderNewUserTaskSubtitle(petName),
                        color = SecondaryMuted,
                        fontSize = 16.sp
                    )
                }

                // Exactly one status card is shown for the mode. Only the Error card gets a retry
                // action, and that action just bumps the refresh token.
                when (pageMode) {
                    NewUserTaskPageMode.Empty -> NewUserTaskStateCard(
                        id = SemanticIconId.Add,
                        title = "从认识第一只幼灵开始",
                        text = "添加幼灵后，就能继续完成对话和陪伴日记。"
                    )
                    NewUserTaskPageMode.Loading -> NewUserTaskStateCard(
                        id = SemanticIconId.Retry,
                        title = "正在看看相伴进度",
                        text = "马上就好，${petName}正在整理你们共同完成的第一次。",
                        loading = true
                    )
                    NewUserTaskPageMode.Error -> NewUserTaskStateCard(
                        id = SemanticIconId.Retry,
                        title = "进度暂时没有加载出来",
                        text = "请稍后重试，已经完成的陪伴记录不会丢失。",
                        retry = { refreshToken += 1 }
                    )
                    NewUserTaskPageMode.Complete -> NewUserTaskStateCard(
                        id = SemanticIconId.Complete,
                        title = "第一次相伴已经完成",
                        text = "你和${petName}已经留下设备、对话与日记三段足迹。"
                    )
                    // The numerator comes from statusById and the denominator from the contract's
                    // newUserTasks list, not from the rendered tasks list.
                    NewUserTaskPageMode.Ready -> NewUserTaskStateCard(
                        id = SemanticIconId.NewUserTask,
                        title = "已完成 $completed / ${AppUIContract.newUserTasks.size}",
                        text = "每一步都来自真实的设备、对话和日记记录。"
                    )
                }
                // When the mode allows task cards, one card is drawn per rendered task.
                // statusById.getValue throws if a task id has no entry in the map.
                if (pageMode.showsTaskCards) {
                    tasks.forEach { task ->
                        val done = statusById.getValue(task.id)
                        // When the outcome is Unavailable, the card's button is disabled. Navigate
                        // routes through onRoute, and RefreshProgress bumps the token to reload
                        // progress.
                        val outcome = newUserTaskOutcome(task.id, done, device?.id)
                        NewUserTaskCard(
                            order = task.order,
                            icon = when (task.id) {
                                // Before a device exists, the first task shows the add icon. Once
                                // done, it shows the device icon.
                                NewUserTaskId.MeetBaize -> if (done) SemanticIconId.Device else SemanticIconId.Add
                                NewUserTaskId.FirstConversation -> if (done) SemanticIconId.Dialogue else SemanticIconId.Retry
                                // The diary task always shows the diary icon, whether it is done
                                // or not.
                                NewUserTaskId.FirstCompanionRecord -> SemanticIconId.Diary
                            },
                            title = task.title,
                            detail = task.detail,
                            completed = done,
                            action = if (done) task.completeCta else task.incompleteCta,
                            enabled = outcome !is NewUserTaskOutcome.Unavailable,
                            onAction = {
                                when (outcome) {
                                    is NewUserTaskOutcome.Navigate -> onRoute(outcome.route)
                                    is NewUserTaskOutcome.RefreshProgress -> refreshToken += 1
                                    is NewUserTaskOutcome.Unavailable -> Unit
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one task inside a glass panel: a round badge, a title and detail, a status label, and a
 * full-width action button.
 */
@Composable
private fun NewUserTaskCard(
    order: Int,
    icon: SemanticIconId,
    title: String,
    detail: String,
    completed: Boolean,
    action: String,
    enabled: Boolean,
    onAction: () -> Unit
) {
    GlassPanel(modifier = Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // A done task gets a translucent green circle with a check icon. An open task gets
                // a soft-blue circle with its order number.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(
                            if (completed) Color(0xFF40A18C).copy(alpha = 0.18f) else SecondarySoftBlue,
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (completed) {
                        BaizeIcon(
                            semanticId = SemanticIconId.Complete,
                            color = Color(0xFF40A18C),
                            size = 17.dp
                        )
                    } else {
                        Text(
                            text = order.toString(),
                            color = SecondaryDeepBlue,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // weight(1f) lets the text column take the remaining row width, so long titles
                // wrap instead of pushing the badge away.
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = title,
                        color = SecondaryInk,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = detail,
                        color = SecondaryMuted,
                        fontSize = 15.sp
                    )
                    Text(
                        text = if (completed) "已完成" else "待完成",
                        color = if (completed) Color(0xFF40A18C) else SecondaryDeepBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // The caller picks the label from the task's complete or incomplete CTA, and decides
            // whether the button is enabled.
            NewUserTaskAction(
                text = action,
                icon = icon,
                enabled = enabled,
                onClick = onAction
            )
        }
    }
}

/**
 * Draws a pill-shaped gradient button with a leading icon, a label and a trailing chevron.
 */
@Composable
private fun NewUserTaskAction(
    text: String,
    icon: SemanticIconId,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The order of the modifiers matters. The background comes before clickable, so the pill shape
    // is painted first. Padding is applied after clickable, so the click area covers the whole
    // pill, padding included. heightIn keeps the button at least 48dp tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        SecondaryDeepBlue.copy(alpha = if (enabled) 1f else 0.46f),
                        SecondaryPrimary.copy(alpha = if (enabled) 1f else 0.46f)
                    )
                ),
                CircleShape
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        BaizeIcon(icon, color = Color.White, size = 17.dp)
        // weight(1f) lets the label fill the middle of the row, which pushes the chevron to the
        // far edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        BaizeIcon(SemanticIconId.Chevron, color = Color.White.copy(alpha = 0.82f), size = 14.dp)
    }
}

/**
 * Shows the page-level status inside a glass panel. When loading is true, the icon is replaced by
 * a spinner. A reload button appears only when a retry callback is given.
 */
@Composable
private fun NewUserTaskStateCard(
    id: SemanticIconId,
    title: String,
    text: String,
    loading: Boolean = false,
    retry: (() -> Unit)? = null
) {
    GlassPanel(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier.size(34.dp).background(SecondarySoftBlue, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = SecondaryDeepBlue, strokeWidth = 2.dp)
                    else BaizeIcon(id, color = SecondaryDeepBlue, size = 20.dp)
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, color = SecondaryInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(text, color = SecondaryMuted, fontSize = 15.sp)
                }
            }
            // The button carries a test tag so tests can find it. Its enabled value keeps the
            // default of true, so it is always clickable.
            retry?.let {
                NewUserTaskAction(
                    text = "重新加载",
                    icon = SemanticIconId.Retry,
                    modifier = Modifier.testTag("new-user-task-retry"),
                    onClick = it
                )
            }
        }
    }
}
