/*
 * Describes one new-user task: id, order, texts, what marks it complete, and separate CTA text and
 * action for its incomplete and complete states.
 */
package com.garnonex.baize.ui

internal data class NewUserTaskDefinition(
    val id: NewUserTaskId,
    val order: Int,
    val title: String,
    val detail: String,
    val incompleteCta: String,
    val completeCta: String,
    val completionSource: NewUserTaskCompletionSource,
    val incompleteAction: NewUserTaskActionDefinition,
    val completeAction: NewUserTaskActionDefinition
)
