/*
 * Identifies the three new-user tasks, each with a snake_case wireId.
 */
package com.garnonex.baize.ui

internal enum class NewUserTaskId(val wireId: String) {
    MeetBaize("meet_baize"),
    FirstConversation("first_conversation"),
    FirstCompanionRecord("first_companion_record")
}
