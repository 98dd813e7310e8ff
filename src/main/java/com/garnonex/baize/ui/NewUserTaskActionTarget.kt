/*
 * Enumerates the destinations a new-user task action can point at, each with a snake_case wireId.
 */
package com.garnonex.baize.ui

internal enum class NewUserTaskActionTarget(val wireId: String) {
    AddBaize("add_baize"),
    DeviceDetail("device_detail"),
    NewUserTask("new_user_task"),
    DialogueList("dialogue_list"),
    DiaryList("diary_list")
}
