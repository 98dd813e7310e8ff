/*
 * Lists new-user task page states with a wire id and whether task cards show; only Loading and
 * Error hide them.
 */
package com.garnonex.baize.ui

enum class NewUserTaskPageMode(
    val wireId: String,
    val showsTaskCards: Boolean,
) {
    Empty(wireId = "empty", showsTaskCards = true),
    Loading(wireId = "loading", showsTaskCards = false),
    Error(wireId = "error", showsTaskCards = false),
    Ready(wireId = "ready", showsTaskCards = true),
    Complete(wireId = "complete", showsTaskCards = true),
}
