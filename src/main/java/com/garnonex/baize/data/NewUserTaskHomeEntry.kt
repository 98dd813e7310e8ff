/*
 * The three states of the new-user task entry: hidden, first companion prompt, or retry.
 */
package com.garnonex.baize.data

enum class NewUserTaskHomeEntry {
    Hidden,
    FirstCompanion,
    Retry
}
