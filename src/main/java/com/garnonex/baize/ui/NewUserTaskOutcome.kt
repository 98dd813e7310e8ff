/*
 * Models the result of triggering a new-user task action: each variant carries the originating
 * action, and only Navigate adds a route.
 */
package com.garnonex.baize.ui

internal sealed interface NewUserTaskOutcome {
    val action: NewUserTaskActionDefinition

    data class Navigate(
        override val action: NewUserTaskActionDefinition,
        val route: String,
    ) : NewUserTaskOutcome

    data class RefreshProgress(
        override val action: NewUserTaskActionDefinition,
    ) : NewUserTaskOutcome

    data class Unavailable(
        override val action: NewUserTaskActionDefinition,
    ) : NewUserTaskOutcome
}
