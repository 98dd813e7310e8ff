/*
 * Names the conditions that can mark a new-user task complete, each with a wireId.
 */
package com.garnonex.baize.ui

internal enum class NewUserTaskCompletionSource(val wireId: String) {
    BoundDevice("bound_device"),
    DialogueExists("dialogue_exists"),
    DiaryExists("diary_exists")
}
