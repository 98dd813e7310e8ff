/*
 * Pairs a new-user task action's target with the outcome it yields.
 */
package com.garnonex.baize.ui

internal data class NewUserTaskActionDefinition(
    val target: NewUserTaskActionTarget,
    val outcome: NewUserTaskActionOutcome
)
