package com.garnonex.baize.ui

/** 按任务完成状态选取动作并解析出路由；需要设备的目标在没有设备时不可用。 */
fun newUserTaskOutcome(
    taskId: NewUserTaskId,
    completed: Boolean,
    deviceId: String?
): NewUserTaskOutcome {
    // first throws NoSuchElementException if taskId has no entry in newUserTasks, so every id must
    // be listed there.
    val task = AppUIContract.newUserTasks.first { it.id == taskId }
    val action = if (completed) task.completeAction else task.incompleteAction
    // The when is exhaustive over NewUserTaskActionTarget, so a new target fails to compile until
    // it is given a route here.
    return when (action.target) {
        NewUserTaskActionTarget.AddBaize -> NewUserTaskOutcome.Navigate(action, "add")
        // Device routes embed deviceId in the path; a null id yields Unavailable rather than a
        // route with a missing segment.
        NewUserTaskActionTarget.DeviceDetail -> if (deviceId != null) {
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
            NewUserTaskOutcome.Navigate(action, "list/diary/$deviceId")
        } else {
            NewUserTaskOutcome.Unavailable(action)
        }
        // This target stays on the task page and only asks for progress to be refreshed, so no
        // route is built.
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
    // A blank error string counts as no error, so a loading or ready state is still shown.
    error != null && !error.isBlank() -> NewUserTaskPageMode.Error
    loading -> NewUserTaskPageMode.Loading
    // Complete needs an exact count match: with 3 tasks, 3 completed gives Complete while 2 or 4
    // gives Ready.
    hasDevice && completedCount == AppUIContract.newUserTasks.size -> NewUserTaskPageMode.Complete
    hasDevice -> NewUserTaskPageMode.Ready
    else -> NewUserTaskPageMode.Empty
}

/** 语义图标到具体图标符号的映射。 */
fun SemanticIconId.toBaizeIconSymbol(): BaizeIconSymbol = when (this) {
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
    SemanticIconId.AccountSecurity -> BaizeIconSymbol.Privacy
    // AccountSecurity and Privacy share one symbol, so the mapping is not one-to-one.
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
    // Any value other than exactly "online", including null or "Online", shows the offline copy.
    if (onlineStatus != "online") return AppUIContract.presenceCopy.getValue(PresenceCopyKey.Offline)
    // Activity status is lowercased before matching, so "Speaking" and "speaking" show the same
    // copy; null becomes empty and falls to the default.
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
