/*
 * Holds the copy strings, policy tags and new-user task definitions that the UI reads. It also has
 * the top-level functions that turn these into screen text, page modes, icons and navigation.
 * newUserTasks is a fixed list. renderNewUserTasks fills in the pet name, newUserTaskPageMode
 * compares a completed count against the list's size, and newUserTaskOutcome looks up a task by id
 * to turn its action into a route. baizePresenceText maps raw status strings onto presenceCopy
 * entries, and toBaizeIconSymbol maps semantic icons to concrete symbols. All shared data is
 * read-only vals, so the functions can be called in any order.
 */
package com.garnonex.baize.ui

object AppUIContract {
    const val manifestVersion = "app-ui-parity-v1"
    /**
     * Referencing AppBrand's constants keeps the brand and fallback names identical in both
     * objects.
     */
    const val brandDisplayName = AppBrand.displayName
    const val genericPetDisplayName = AppBrand.genericPetName
    const val deviceOnlineText = "在线"
    const val deviceOfflineText = "离线"
    const val privacyMutedText = "隐私静音"
    const val deviceStatusUnknownText = "状态待同步"
    const val deviceStatusLayoutOrder = "connection_then_battery"
    const val batteryUnknownVisual = "empty_outline"
    const val homeBatteryDisplayPolicy = "measured_percentage_or_pending"
    const val batteryFillPolicy = "five_step_continuous_fill_with_low_color"

    const val detailPrivacyPlacement = "interaction_mode_conditional_capsule"
    const val homePrivacyPlacement = "hero_conditional_capsule"
    const val productCodeField = "product_code"
    const val productDisplayNameField = "product_display_name"
    const val deviceAliasProductInferencePolicy = "never_infer_product_from_device_alias"

    const val newUserTaskTitle = "新手任务"
    /**
     * renderNewUserTaskSubtitle fills the placeholder; e.g. petName "白泽" gives "和白泽完成第一次相伴".
     */
    const val newUserTaskSubtitleTemplate = "和{pet_name}完成第一次相伴"
    const val newUserTaskCompletionScope = "current_account_current_device"
    const val newUserTaskAggregationPolicy = "fail_closed"
    const val newUserTaskUnknownProgressRule = "never_render_unknown_as_incomplete"
    const val homeNewUserTaskMinTouchDp = 48

    val forbiddenPublicFields: Set<String> = setOf(
        "device_id",
        "client_id",
        "firmware_version",
        "backend_connection",
        "matched_identifier",
        "matched_field",
        "matched_value",
        "active_connections"
    )

    /**
     * This map is ordered by insertion. Every key that baizePresenceText looks up has an entry
     * here, which its getValue calls rely on, since getValue throws for a missing key. Connecting,
     * Starting and Activating share the same text.
     */
    val presenceCopy: Map<PresenceCopyKey, String> = linkedMapOf(
        PresenceCopyKey.Offline to "暂时离线",
        PresenceCopyKey.Idle to "小憩中",
        PresenceCopyKey.Listening to "听你说",
        PresenceCopyKey.Speaking to "回应你",
        PresenceCopyKey.Connecting to "找信号",
        PresenceCopyKey.Starting to "找信号",
        PresenceCopyKey.Activating to "找信号",
        PresenceCopyKey.Upgrading to "换新衣",
        PresenceCopyKey.AudioTesting to "试声音",
        PresenceCopyKey.FatalError to "需要照看",
        PresenceCopyKey.OnlineDefault to "陪伴中"
    )

    fun renderNewUserTaskSubtitle(petName: String): String {
        return newUserTaskSubtitleTemplate.renderPetName(petName)
    }

    internal fun renderNewUserTasks(petName: String): List<NewUserTaskDefinition> {
        // Builds new copies with the placeholder filled in the four text fields. Ids, order,
        // completion sources and actions carry over unchanged, and newUserTasks itself is left as
        // it is.
        return newUserTasks.map { task ->
            task.copy(
                title = task.title.renderPetName(petName),
                detail = task.detail.renderPetName(petName),
                incompleteCta = task.incompleteCta.renderPetName(petName),
                completeCta = task.completeCta.renderPetName(petName)
            )
        }
    }

    private fun String.renderPetName(petName: String): String {
        // A blank or whitespace-only name falls back to "幼灵", so the placeholder never becomes
        // empty text.
        val safePetName = petName.trim().ifEmpty { AppBrand.genericPetName }
        // Every occurrence is replaced; text without the placeholder, such as "添加幼灵", passes
        // through unchanged.
        return replace("{pet_name}", safePetName)
    }

    /**
     * Same order as the branches of newUserTaskPageMode, which checks Error, Loading, Complete,
     * Ready and then Empty.
     */
    val newUserTaskStatePrecedence: List<NewUserTaskPageMode> = listOf(
        NewUserTaskPageMode.Error,
        NewUserTaskPageMode.Loading,
        NewUserTaskPageMode.Complete,
        NewUserTaskPageMode.Ready,
        NewUserTaskPageMode.Empty
    )

    /**
     * The order values 1 to 3 match list position. newUserTaskPageMode compares against this
     * list's size, so adding a task raises the count needed for Complete.
     */
    internal val newUserTasks: List<NewUserTaskDefinition> = listOf(
        NewUserTaskDefinition(
            id = NewUserTaskId.MeetBaize,
            order = 1,
            title = "认识{pet_name}",
            detail = "确认当前相伴的{pet_name}，看看它的状态。",
            incompleteCta = "添加幼灵",
            completeCta = "查看{pet_name}",
            completionSource = NewUserTaskCompletionSource.BoundDevice,
            incompleteAction = NewUserTaskActionDefinition(
                target = NewUserTaskActionTarget.AddBaize,
                outcome = NewUserTaskActionOutcome.BindingFlowOpened
            ),
            completeAction = NewUserTaskActionDefinition(
                target = NewUserTaskActionTarget.DeviceDetail,
                outcome = NewUserTaskActionOutcome.CurrentBaizeVisible
            )
        ),
        NewUserTaskDefinition(
            id = NewUserTaskId.FirstConversation,
            order = 2,
            title = "说第一句话",
            detail = "和{pet_name}完成一次真实对话。",
            incompleteCta = "刷新进度",
            completeCta = "查看对话记录",
            completionSource = NewUserTaskCompletionSource.DialogueExists,
            incompleteAction = NewUserTaskActionDefinition(
                target = NewUserTaskActionTarget.NewUserTask,
                outcome = NewUserTaskActionOutcome.ProgressReloaded
            ),
            completeAction = NewUserTaskActionDefinition(
                target = NewUserTaskActionTarget.DialogueList,
                outcome = NewUserTaskActionOutcome.CurrentDeviceDialoguesVisible
            )
        ),
        NewUserTaskDefinition(
            id = NewUserTaskId.FirstCompanionRecord,
            order = 3,
            title = "留下陪伴足迹",
            detail = "去陪伴日记看看共同留下的内容。",
            incompleteCta = "查看陪伴日记",
            completeCta = "查看陪伴日记",
            completionSource = NewUserTaskCompletionSource.DiaryExists,
            incompleteAction = NewUserTaskActionDefinition(
                target = NewUserTaskActionTarget.DiaryList,
                outcome = NewUserTaskActionOutcome.CurrentDeviceDiariesVisible
            ),
            completeAction = NewUserTaskActionDefinition(
                target = NewUserTaskActionTarget.DiaryList,
                outcome = NewUserTaskActionOutcome.CurrentDeviceDiariesVisible
            )
        )
    )
}

/** 按任务完成状态选取动作并解析出路由；需要设备的目标在没有设备时不可用。 */
internal fun newUserTaskOutcome(
    taskId: NewUserTaskId,
    completed: Boolean,
    deviceId: String?
): NewUserTaskOutcome {
    // first throws NoSuchElementException for an id with no entry in newUserTasks; each of the
    // three ids defined here appears once.
    val task = AppUIContract.newUserTasks.first { it.id == taskId }
    // Example: FirstConversation, not yet completed, picks the NewUserTask target and gets
    // RefreshProgress; once completed, it targets DialogueList instead.
    val action = if (completed) task.completeAction else task.incompleteAction
    return when (action.target) {
        // Adding a device needs no id, so this route is returned even when deviceId is null.
        NewUserTaskActionTarget.AddBaize -> NewUserTaskOutcome.Navigate(action, "add")
        NewUserTaskActionTarget.DeviceDetail -> if (deviceId != null) {
            // Device-scoped routes embed the id as a path segment, e.g. "abc" gives "device/abc";
            // a null id yields Unavailable, which carries the action but no route.
            NewUserTaskOutcome.Navigate(action, "device/$deviceId")
        } else {
            NewUserTaskOutcome.Unavailable(action)
        }
        NewUserTaskActionTarget.DialogueList -> if (deviceId != null) {
            NewUserTaskOutcome.Navigate(action, "list/dialogue/$deviceId")
        } else {
            NewUserTaskOutcome.Unavailable(action)
        }
        NewUserTaskActionTarget.DiaryList -> if (deviceId != null) {
            // FirstCompanionRecord uses DiaryList in both states, so its outcome depends only on
            // deviceId, not on completed.
            NewUserTaskOutcome.Navigate(action, "list/diary/$deviceId")
        } else {
            NewUserTaskOutcome.Unavailable(action)
        }
        // Reloading progress stays on the task page, so no route or deviceId check is involved.
        NewUserTaskActionTarget.NewUserTask -> NewUserTaskOutcome.RefreshProgress(action)
    }
}

/** 错误优先于加载；有设备且全部任务完成时为完成页。 */
fun newUserTaskPageMode(
    hasDevice: Boolean,
    loading: Boolean,
    error: String?,
    completedCount: Int
): NewUserTaskPageMode = when {
    // isBlank keeps an empty or whitespace-only error from showing the Error page; e.g. error " "
    // with loading true gives Loading.
    error != null && !error.isBlank() -> NewUserTaskPageMode.Error
    loading -> NewUserTaskPageMode.Loading
    // Example: with a device, 3 of 3 completed gives Complete and 2 gives Ready; without a device,
    // the count is ignored and the result is Empty.
    hasDevice && completedCount == AppUIContract.newUserTasks.size -> NewUserTaskPageMode.Complete
    hasDevice -> NewUserTaskPageMode.Ready
    else -> NewUserTaskPageMode.Empty
}

/** 语义图标到具体图标符号的映射。 */
internal fun SemanticIconId.toBaizeIconSymbol(): BaizeIconSymbol = when (this) {
    SemanticIconId.Home -> BaizeIconSymbol.Home
    SemanticIconId.HomeMenu -> BaizeIconSymbol.Menu
    SemanticIconId.NewUserTask -> BaizeIconSymbol.NewUserTask
    SemanticIconId.Add -> BaizeIconSymbol.Add
    SemanticIconId.Battery -> BaizeIconSymbol.Battery
    SemanticIconId.Intimacy -> BaizeIconSymbol.Heart
    SemanticIconId.Spirit -> BaizeIconSymbol.Sparkle
    SemanticIconId.Profile -> BaizeIconSymbol.Profile
    SemanticIconId.Device -> BaizeIconSymbol.Device
    SemanticIconId.Dialogue -> BaizeIconSymbol.Dialogue
    SemanticIconId.Diary -> BaizeIconSymbol.Diary
    SemanticIconId.Memory -> BaizeIconSymbol.Memory
    // AccountSecurity and Privacy share one symbol.
    SemanticIconId.AccountSecurity -> BaizeIconSymbol.Privacy
    SemanticIconId.Privacy -> BaizeIconSymbol.Privacy
    SemanticIconId.Support -> BaizeIconSymbol.Support
    SemanticIconId.Selected -> BaizeIconSymbol.Selected
    SemanticIconId.Back -> BaizeIconSymbol.Back
    SemanticIconId.Chevron -> BaizeIconSymbol.ChevronRight
    SemanticIconId.Retry -> BaizeIconSymbol.Refresh
    SemanticIconId.Complete -> BaizeIconSymbol.Check
}

/** 将设备的在线与活动状态转换为展示文案；未知活动状态使用默认在线文案。 */
fun baizePresenceText(onlineStatus: String?, activityStatus: String?): String {
    // The online check is exact and case-sensitive, with no trimming, so "Online" or null shows
    // the offline text whatever the activity.
    if (onlineStatus != "online") return AppUIContract.presenceCopy.getValue(PresenceCopyKey.Offline)
    // Only activityStatus is lowercased, and it is not trimmed: "Speaking" shows "回应你", while "
    // speaking" or null falls through to "陪伴中".
    return when ((activityStatus ?: "").lowercase()) {
        "speaking" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Speaking)
        "listening" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Listening)
        "audio_testing" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.AudioTesting)
        "connecting" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Connecting)
        "idle" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Idle)
        "upgrading" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Upgrading)
        "starting" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Starting)
        "fatal_error" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.FatalError)
        "activating" -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.Activating)
        else -> AppUIContract.presenceCopy.getValue(PresenceCopyKey.OnlineDefault)
    }
}
