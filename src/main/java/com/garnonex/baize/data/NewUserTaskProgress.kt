/*
 * Tracks per account and device whether a dialogue and diary exist, and derives which new-user
 * task entry to show.
 */
package com.garnonex.baize.data

data class NewUserTaskProgress(
    val accountId: String,
    val deviceId: String,
    val hasDialogue: Boolean? = null,
    val hasDiary: Boolean? = null,
    val loading: Boolean = false,
    val error: String? = null
) {
    val isComplete: Boolean
        get() = !loading && error == null && hasDialogue == true && hasDiary == true

    /**
     * Error beats everything; finished loading with hasDialogue true and hasDiary false gives
     * FirstCompanion, while an unknown flag, loading or completion gives Hidden.
     */
    val homeEntry: NewUserTaskHomeEntry
        get() = when {
            error != null -> NewUserTaskHomeEntry.Retry
            !loading && hasDialogue != null && hasDiary != null && !isComplete ->
                NewUserTaskHomeEntry.FirstCompanion
            else -> NewUserTaskHomeEntry.Hidden
        }
}
